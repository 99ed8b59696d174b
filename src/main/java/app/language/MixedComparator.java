/*
 * Comparator with two orderings, chosen by a mode fixed at construction; elements of the other
 * kind throw ClassCastException.
 */
package app.language;

import android.util.Pair;

import java.util.Comparator;

// mode 0: pairs by their second (String) value, ignoring case; otherwise byte arrays by length, then content
public final class MixedComparator implements Comparator {
    public final int mode;

    public MixedComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch ( mode ) {
            case 0:
                Pair pa = (Pair) a, pb = (Pair) b;
                return ((String) pa.second).compareToIgnoreCase((String) pb.second);
            default:
                byte[] ba = (byte[]) a, bb = (byte[]) b;
                // Lengths are never negative, so this difference cannot overflow; the shorter
                // array sorts first.
                if ( ba.length != bb.length ) return ba.length - bb.length;
                for (int i = 0; i < ba.length; ++i) {
                    byte ea = ba[i], eb = bb[i];
                    // Bytes are signed, so 0x80 (-128) sorts before 0x01; for {1,2} against {1,5}
                    // the result is -3.
                    if ( ea != eb ) return ea - eb;
                }
                return 0;
        }
    }
}
