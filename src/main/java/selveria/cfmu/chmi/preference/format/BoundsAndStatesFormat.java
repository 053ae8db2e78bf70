/*
 * Turns a BoundsAndStates into one line of five semicolon-separated parts and back. parseObject
 * reads the int groups through ints and the flags through bool, and reports any malformed part as
 * a parse error instead of throwing.
 */
package selveria.cfmu.chmi.preference.format;

import selveria.cfmu.chmi.model.BoundsAndStates;

import java.awt.Point;
import java.awt.Rectangle;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Writes and parses a {@link BoundsAndStates} as text: "x,y,width,height;x,y;externalized;maximized;iconified"
 * (bounds, iconification position, states); a missing bounds or position is an empty part.
 */
public class BoundsAndStatesFormat extends Format {

    private static final long serialVersionUID = 1L;

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        BoundsAndStates bs = (BoundsAndStates) obj;
        Rectangle r = bs.getBounds();
        Point p = bs.getIconificationPosition();
        if (r != null) {
            toAppendTo.append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height);
        }
        // The separator is written even when the bounds are null. For example, no bounds, position
        // 5,6 and states false/true/false give ";5,6;false;true;false".
        toAppendTo.append(';');
        if (p != null) {
            toAppendTo.append(p.x).append(',').append(p.y);
        }
        return toAppendTo.append(';').append(bs.isStateExternalization()).append(';')
                .append(bs.isStateMaximization()).append(';').append(bs.isStateIconification());
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // The -1 limit keeps trailing empty parts, so text ending in ';' still yields five parts
        // and then fails in bool rather than in the count check.
        String[] parts = source.substring(pos.getIndex()).split(";", -1);
        try {
            if (parts.length != 5) {
                throw new IllegalArgumentException(source);
            }
            BoundsAndStates bs = new BoundsAndStates();
            int[] r = ints(parts[0], 4);
            if (r != null) {
                bs.setBounds(new Rectangle(r[0], r[1], r[2], r[3]));
            }
            int[] p = ints(parts[1], 2);
            if (p != null) {
                bs.setIconificationPosition(new Point(p[0], p[1]));
            }
            bs.setStateExternalization(bool(parts[2]));
            bs.setStateMaximization(bool(parts[3]));
            bs.setStateIconification(bool(parts[4]));
            pos.setIndex(source.length());
            return bs;
        } catch (IllegalArgumentException e) {
            pos.setErrorIndex(pos.getIndex());
            return null;
        }
    }

    private static int[] ints(String part, int count) {
        if (part.trim().isEmpty()) {
            return null;
        }
        // Without a limit, trailing empty values are dropped: "1,2,3," yields three values and
        // fails the count.
        String[] values = part.split(",");
        if (values.length != count) {
            throw new IllegalArgumentException(part);
        }
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            result[i] = Integer.parseInt(values[i].trim());
        }
        return result;
    }

    private static boolean bool(String part) {
        // Only an exact lower-case true or false, after trimming, passes; "TRUE" or "yes" is
        // rejected.
        if (!"true".equals(part.trim()) && !"false".equals(part.trim())) {
            throw new IllegalArgumentException(part);
        }
        return Boolean.parseBoolean(part.trim());
    }
}
