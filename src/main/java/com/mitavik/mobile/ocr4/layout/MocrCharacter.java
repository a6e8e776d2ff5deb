package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A symbol from the text on a photo and its attributes.
 *
 * <div class="documentation-note">See also:
 * <ul><li><code>class {@link MocrTextLine}</code></li>
 * </ul></div>
 */
public final class MocrCharacter implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Bit masks tested against the attributes value. The low bits are style flags, and 0x00010000
     * (bit 16) marks an uncertain result. The int attributes is widened to long for the test,
     * which does not change the outcome.
     */
    private final static long FINE_ATTR_ITALIC = 1;
    private final static long FINE_ATTR_BOLD = 2;
    private final static long FINE_ATTR_UNDERLINED = 4;
    private final static long FINE_ATTR_STRIKETHROUGH = 8;
    private final static long FINE_ATTR_SMALLCAPS = 0x10;
    private final static long FINE_ATTR_SUPERSCRIPT = 0x20;
    private final static long FINE_ATTR_UNCERTAIN = 0x00010000;

    private char unicode;
    private int smallLetterHeight;
    private Rect charRect;
    private Point[] quadrangle;
    private int attributes;
    private int color;
    private int bgColor;

    /**
     * Creates an empty character with default values
     */
    public MocrCharacter() {
        // The empty quadrangle makes the first setQuadrangle call allocate four new points.
        this.unicode = (char) 0;
        this.smallLetterHeight = 0;
        this.charRect = new Rect();
        this.quadrangle = new Point[0];
        this.attributes = 0;
        // 268435455 (0x0FFFFFFF) is the value getColor and getBgColor document as "color info
        // unavailable".
        this.color = 268435455;
        this.bgColor = 268435455;
    }

    /** Creates a character instance with the specified properties without color information */
    public MocrCharacter(char unicode, int smallLetterHeight, Rect charRect, Point[] quadrangle, int attributes) {
        // The Rect and quadrangle are stored by reference, so the caller's objects become part of
        // this character.
        this.unicode = unicode;
        this.smallLetterHeight = smallLetterHeight;
        this.charRect = charRect;
        this.quadrangle = quadrangle;
        this.attributes = attributes;
        this.color = 268435455;
        this.bgColor = 268435455;
    }

    /** Creates a character instance with the specified properties including color information:
     * @param color character RGB color of the character.
     * @param backgroundColor color of the background of the character from the photo.
     */
    public MocrCharacter(
            char unicode,
            int smallLetterHeight,
            Rect charRect,
            Point[] quadrangle,
            int attributes,
            int color,
            int backgroundColor) {
        this.unicode = unicode;
        this.smallLetterHeight = smallLetterHeight;
        this.charRect = charRect;
        this.quadrangle = quadrangle;
        this.attributes = attributes;
        this.color = color;
        this.bgColor = backgroundColor;
    }

    /**
     * Returns a UTF-16 codepoint of the character.
     */
    public char getUnicode() {
        return unicode;
    }

    /**
     * Sets a UTF-16 codepoint of the character.
     */
    public void setUnicode(char newValue) {
        this.unicode = newValue;
    }

    /**
     * Returns the height of a small letter.
     */
    public int getSmallLetterHeight() {
        return smallLetterHeight;
    }

    /**
     * Sets the height of a small letter.
     */
    public void setSmallLetterHeight(int newValue) {
        this.smallLetterHeight = newValue;
    }

    /**
     * Returns the bounding rectangle for the character.
     */
    public Rect getRect() {
        // Returns the stored Rect itself, so changes made by the caller move this character.
        return charRect;
    }

    /**
     * Returns the quadrangle of the character.
     */
    public Point[] getQuadrangle() {
        return this.quadrangle;
    }

    /**
     * Sets the bounding rectangle for the character.
     */
    public void setRect(Rect newRect) {
        this.charRect = newRect;
    }

    /**
     * Sets the bounding rectangle for the character.
     */
    public void setRect(int left, int top, int right, int bottom) {
        // Writes into the existing Rect in place, so every holder of the same Rect (for example a
        // clone) sees the new bounds. setRect(Rect) instead replaces the reference for this
        // character only.
        this.charRect.left = left;
        this.charRect.top = top;
        this.charRect.right = right;
        this.charRect.bottom = bottom;
    }

    /**
     * Sets the quadrangle of the character.
     */
    public void setQuadrangle(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // An array is reused only when it already has four points. Any other length, such as the
        // empty default, is replaced, and arrays returned earlier keep their old contents. In the
        // reuse branch the points are changed in place, so earlier returned arrays and clones see
        // the new values.
        if (quadrangle.length != 4) {
            quadrangle = new Point[4];
            quadrangle[0] = new Point(x1, y1);
            quadrangle[1] = new Point(x2, y2);
            quadrangle[2] = new Point(x3, y3);
            quadrangle[3] = new Point(x4, y4);
        }
        else {
            quadrangle[0].x = x1;
            quadrangle[0].y = y1;
            quadrangle[1].x = x2;
            quadrangle[1].y = y2;
            quadrangle[2].x = x3;
            quadrangle[2].y = y3;
            quadrangle[3].x = x4;
            quadrangle[3].y = y4;
        }
    }

    /**
     * Returns set of character's attributes.
     */
    public int getAttributes() {
        return attributes;
    }

    /**
     * Sets the character's attributes.
     */
    public void setAttributes(int newValue) {
        attributes = newValue;
    }

    /**
     * <p>
     * Returns the RGB color value of the character for color recognition.
     * </p>
     * <p>
     * Returns 268435455 if color info is unavailable.
     * </p>
     */
    public int getColor() {
        return color;
    }

    /**
     * <p>
     * Returns the background RGB color of the character for color recognition.
     * </p>
     * <p>
     * Returns 268435455 if color info is unavailable.
     * </p>
     */
    public int getBgColor() {
        return bgColor;
    }

    /**
     * Sets the character's colors.
     */
    public void setColor(int newColor, int newBgColor) {
        color = newColor;
        bgColor = newBgColor;
    }

    /**
     * Checks if the character is bold.
     */
    public boolean isBold() {
        // Flags combine. For example, attributes 3 means both italic (1) and bold (2).
        return (attributes & FINE_ATTR_BOLD) != 0;
    }

    /**
     * Checks if the character is italic.
     */
    public boolean isItalic() {
        return (attributes & FINE_ATTR_ITALIC) != 0;
    }

    /**
     * Checks if the character is underlined.
     */
    public boolean isUnderlined() {
        return (attributes & FINE_ATTR_UNDERLINED) != 0;
    }

    /**
     * Checks if the character uses smallcaps font.
     */
    public boolean isSmallcaps() {
        return (attributes & FINE_ATTR_SMALLCAPS) != 0;
    }

    /**
     * Checks if the character has strikethrough attribute.
     */
    public boolean isStrikethrough() {
        return (attributes & FINE_ATTR_STRIKETHROUGH) != 0;
    }

    /**
     * Checks if the character is superscript.
     */
    public boolean isSuperscript() {
        return (attributes & FINE_ATTR_SUPERSCRIPT) != 0;
    }

    /**
     * Checks if the character is uncertain.
     */
    public boolean isUncertain() {
        return (attributes & FINE_ATTR_UNCERTAIN) != 0;
    }

    public Object clone() {
        // Shallow copy. The new character shares this Rect and quadrangle array, so setRect(int,
        // int, int, int) or setQuadrangle on either one changes both.
        return new MocrCharacter(this.unicode,
                                 this.smallLetterHeight,
                                 this.charRect,
                                 this.quadrangle,
                                 this.attributes,
                                 this.color,
                                 this.bgColor);
    }

    /**
     * Stream layout is a char, then height, rect left/top/right/bottom, attributes, color and
     * bgColor as ints, then the point count followed by x,y pairs. readObject reads in exactly
     * this order, so any change here breaks data written before.
     */
    private void writeObject(ObjectOutputStream out) throws IOException  {
        out.writeChar(unicode);
        out.writeInt(smallLetterHeight);
        out.writeInt(charRect.left);
        out.writeInt(charRect.top);
        out.writeInt(charRect.right);
        out.writeInt(charRect.bottom);
        out.writeInt(attributes);
        out.writeInt(color);
        out.writeInt(bgColor);
        out.writeInt(quadrangle.length);

        for (Point p : quadrangle) {
            out.writeInt(p.x);
            out.writeInt(p.y);
        }
    }

    /**
     * Mirrors writeObject field by field and builds a new Rect and new points, so the result
     * shares nothing with other objects. A count of zero gives an empty quadrangle.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        unicode = in.readChar();
        smallLetterHeight = in.readInt();
        charRect = new Rect();
        charRect.left = in.readInt();
        charRect.top = in.readInt();
        charRect.right = in.readInt();
        charRect.bottom = in.readInt();
        attributes = in.readInt();
        color = in.readInt();
        bgColor = in.readInt();
        int length = in.readInt();
        quadrangle = new Point[length];

        for (int i = 0; i < length; ++i) {
            Point p = new Point();
            p.x = in.readInt();
            p.y = in.readInt();
            quadrangle[i] = p;
        }
    }
}
