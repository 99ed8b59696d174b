#!/usr/bin/env python3
"""Give attributes resource type id 0x04 (0x7f04xxxx), as in the build the app's code was recovered from.

Why: the code uses numeric attribute ids such as 2130969207 (0x7f040277). Debian's aapt (aapt1) gives type id 0x01 to
the attr type and to nothing else ("First type is not attr!"), so src/main/res/values/public.xml pins each such attr at
0x7f01xxxx (same entry index) and this step, run by tools/aapt.sh right after `aapt package`, swaps the type ids 0x01
and 0x04 of package 0x7f everywhere aapt wrote them:
  - the apk's resources.arsc: type string order, typeSpec/type chunk ids, every reference/attribute Res_value,
    every bag's parent and every bag item's name (the attr id);
  - every compiled XML in the apk: the resource-id map and every typed value (attributes, CDATA);
  - the generated R.java files: hex literals 0x7f01xxxx <-> 0x7f04xxxx.
The formats are walked chunk by chunk (sizes from the chunk headers). An apk whose type 0x04 is already attr is
left alone, so the swap cannot run twice.

Usage: swap_attr_type.py APK RDIR
"""
import os
import re
import struct
import sys
import zipfile

A, B = 0x01, 0x04  # the two type ids that trade places in package 0x7f
REF_TYPES = {0x01, 0x02, 0x07, 0x08}  # Res_value: reference, attribute, dynamic reference, dynamic attribute


def swap_id(rid):
    if rid >> 24 == 0x7f and (rid >> 16) & 0xff in (A, B):
        return (rid & 0xff00ffff) | ((A + B - ((rid >> 16) & 0xff)) << 16)
    return rid


def swap_u32(buf, pos):
    buf[pos:pos + 4] = struct.pack('<I', swap_id(struct.unpack_from('<I', buf, pos)[0]))


def swap_value(buf, pos):
    """Res_value at pos: size u16, res0 u8, dataType u8, data u32."""
    if buf[pos + 3] in REF_TYPES:
        swap_u32(buf, pos + 4)


def chunks(buf, start, end):
    """(type, headerSize, offset, size) of each chunk in buf[start:end]."""
    while start < end:
        ctype, hsize, size = struct.unpack_from('<HHI', buf, start)
        if size < 8 or start + size > end:
            raise ValueError('bad chunk at %d' % start)
        yield ctype, hsize, start, size
        start += size


def string_at(buf, pool, index):
    """String number index of a string pool chunk at pool (UTF-8 or UTF-16)."""
    hsize = struct.unpack_from('<H', buf, pool + 2)[0]
    flags, strings = struct.unpack_from('<II', buf, pool + 16)  # after stringCount, styleCount
    off = pool + strings + struct.unpack_from('<I', buf, pool + hsize + 4 * index)[0]
    if flags & 0x100:  # UTF-8: char count, byte count (each 1 or 2 bytes), bytes
        off += 2 if buf[off] & 0x80 else 1
        n = buf[off] & 0x7f
        if buf[off] & 0x80:
            n = (n << 8) | buf[off + 1]
            off += 1
        return bytes(buf[off + 1:off + 1 + n]).decode('utf-8')
    n = struct.unpack_from('<H', buf, off)[0]
    return bytes(buf[off + 2:off + 2 + 2 * n]).decode('utf-16-le')


def fix_arsc(buf):
    """Swaps the types in a resources.arsc (bytearray, in place); False if type 0x04 is attr already."""
    ctype, hsize, _, size = next(chunks(buf, 0, len(buf)))
    assert ctype == 0x0002, 'not a resource table'
    for ctype, phsize, pkg, psize in chunks(buf, hsize, size):
        if ctype != 0x0200 or struct.unpack_from('<I', buf, pkg + 8)[0] != 0x7f:
            continue
        type_strings = pkg + struct.unpack_from('<I', buf, pkg + 268)[0]
        names = [string_at(buf, type_strings, i) for i in range(struct.unpack_from('<I', buf, type_strings + 8)[0])]
        if names[B - 1] == 'attr':
            return False
        assert names[A - 1] == 'attr', names
        # Type id N is typeStrings[N-1]: swap the offsets of strings A-1 and B-1 (the pool is unsorted)
        offs = type_strings + struct.unpack_from('<H', buf, type_strings + 2)[0]
        oa, ob = offs + 4 * (A - 1), offs + 4 * (B - 1)
        buf[oa:oa + 4], buf[ob:ob + 4] = buf[ob:ob + 4], buf[oa:oa + 4]
        struct.pack_into('<I', buf, type_strings + 16, struct.unpack_from('<I', buf, type_strings + 16)[0] & ~1)
        groups = []  # [type id, bytes] of each typeSpec chunk with its type chunks, put back in id order
        body_start = None
        for ctype, chs, c, csize in chunks(buf, pkg + phsize, pkg + psize):
            if ctype in (0x0202, 0x0201):  # typeSpec, type: the id is the first byte after the chunk header
                buf[c + 8] = {A: B, B: A}.get(buf[c + 8], buf[c + 8])
                if ctype == 0x0202:
                    groups.append([buf[c + 8], bytearray()])
                    body_start = c if body_start is None else body_start
                else:
                    fix_type_chunk(buf, c, chs)
                groups[-1][1] += buf[c:c + csize]
            elif ctype not in (0x0001, 0x0203) or body_start is not None:  # string pools, library chunk (no ids)
                raise ValueError('unexpected chunk 0x%04x in package' % ctype)
        body = b''.join(g for _, g in sorted(groups, key=lambda g: g[0]))
        assert body_start + len(body) == pkg + psize
        buf[body_start:body_start + len(body)] = body
    return True


def fix_type_chunk(buf, c, hsize):
    """ResTable_type: id u8, flags u8, reserved u16, entryCount u32, entriesStart u32, config; u32 offsets, entries."""
    flags, count, entries = buf[c + 9], *struct.unpack_from('<II', buf, c + 12)
    assert flags == 0, 'sparse or 16-bit offsets (aapt2 output?) not handled'
    for i in range(count):
        off = struct.unpack_from('<I', buf, c + hsize + 4 * i)[0]
        if off == 0xffffffff:
            continue
        e = c + entries + off
        esize, eflags = struct.unpack_from('<HH', buf, e)
        assert not eflags & 0x8, 'compact entries not handled'
        if eflags & 0x1:  # bag: ResTable_map_entry (+ parent, count), then ResTable_map (name u32, Res_value)
            swap_u32(buf, e + 8)
            for k in range(struct.unpack_from('<I', buf, e + 12)[0]):
                m = e + esize + 12 * k
                swap_u32(buf, m)
                swap_value(buf, m + 4)
        else:
            swap_value(buf, e + esize)


def fix_xml(buf):
    """Compiled XML (bytearray, in place): resource-id map, attribute values, CDATA values."""
    _, hsize, _, size = next(chunks(buf, 0, len(buf)))
    for ctype, chs, c, csize in chunks(buf, hsize, size):
        if ctype == 0x0180:  # RES_XML_RESOURCE_MAP_TYPE: u32 ids
            for p in range(c + chs, c + csize, 4):
                swap_u32(buf, p)
        elif ctype == 0x0102:  # start element: attrExt (ns, name, attributeStart, attributeSize, attributeCount, ...)
            ext = c + chs
            start, asize, n = struct.unpack_from('<HHH', buf, ext + 8)
            for k in range(n):
                swap_value(buf, ext + start + asize * k + 12)  # ns, name, rawValue, typedValue
        elif ctype == 0x0104:  # CDATA: data u32, typedData
            swap_value(buf, c + chs + 4)


def fix_apk(path):
    """The apk's entries with the types swapped, or None if its type 0x04 is attr already."""
    with zipfile.ZipFile(path) as z:
        items = [(info, bytearray(z.read(info))) for info in z.infolist()]
    for info, data in items:
        if info.filename == 'resources.arsc':
            if not fix_arsc(data):
                return None
        elif info.filename.endswith('.xml') and data[:4] == b'\x03\x00\x08\x00':  # compiled XML
            fix_xml(data)
    return items


def write_apk(path, items):
    with zipfile.ZipFile(path + '.tmp', 'w') as z:
        for info, data in items:  # same entries, order, names, dates and compression
            z.writestr(info, bytes(data))
    os.replace(path + '.tmp', path)


def fix_r_java(rdir):
    hexid = re.compile(r'0x7f0([%d%d])([0-9a-fA-F]{4})\b' % (A, B))
    for root, _, files in os.walk(rdir):
        for name in files:
            if name == 'R.java':
                p = os.path.join(root, name)
                with open(p, encoding='utf-8') as f:
                    text = f.read()
                with open(p, 'w', encoding='utf-8') as f:
                    f.write(hexid.sub(lambda m: '0x7f0%d%s' % (A + B - int(m.group(1)), m.group(2)), text))


def main(apk, rdir):
    items = fix_apk(apk)
    if items is None:
        print('swap_attr_type: %s already has attr at type 0x%02x, left alone' % (apk, B))
        return
    fix_r_java(rdir)
    write_apk(apk, items)


if __name__ == '__main__':
    main(*sys.argv[1:])
