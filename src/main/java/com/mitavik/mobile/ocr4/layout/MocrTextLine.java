/*
 * Holds one recognized text line: its characters, per-word information, bounding rectangle,
 * quadrangle, baseline and right-to-left flag. Package code fills it through the package-private
 * setters and add methods, and readers go through the public getters. getText builds the line's
 * string from the characters on first use and caches it until addCharacter clears the cache. clone
 * makes a new line with fresh lists, Rect and Points. writeObject and readObject store the fields
 * in one fixed order, which the two methods must keep in step.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Point;
import android.graphics.Rect;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents a text line inside a text area
 *
 * <div class="documentation-note">See also:
 * <ul><li><code>class {@link MocrTextAreaOnPhoto}</code></li>
 * <li><code>class {@link MocrCharacter}</code></li>
 * </ul></div>
 */
public final class MocrTextLine implements Cloneable, Serializable {
    private static final long serialVersionUID = 2L;
    private ArrayList<MocrCharacter> _characters;
    private ArrayList<MocrWordInfo> _wordsInfo;
    private Rect _rect;
    private Point[] _quadrangle;
    private int _baseLine;
    private boolean _isRTL;
    /**
     * Cache for getText; null means "not built yet". Deserialization and clone both leave it null,
     * so the text is rebuilt from the characters on the next call.
     */
    private String _text = null;

    /**
     * A new line has empty lists, an all-zero rect, a zero-length quadrangle (so the first
     * setQuadrangle allocates the points), baseline 0 and left-to-right direction.
     */
    MocrTextLine(){
        _characters = new ArrayList<MocrCharacter>();
        _wordsInfo = new ArrayList<MocrWordInfo>();
        _rect = new Rect();
        _quadrangle = new Point[0];
        _baseLine = 0;
        _isRTL = false;
    }

    /**
     * Returns collection of characters in this line
     */
    public Collection<MocrCharacter> getCharacters() {
        // Returns the live list, not a copy.
        return _characters;
    }

    /**
     * Returns collection of {MocrWordInfo} objects
     * that carry information about particular words in this line
     */
    public Collection<MocrWordInfo> getWordsInfo() {
        return _wordsInfo;
    }

    /**
     * Returns the bounding rectangle for the line.
     */
    public Rect getRect() {
        return _rect;
    }

    /**
     * Returns the quadrangle of the line.
     */
    public Point[] getQuadrangle() {
        return _quadrangle;
    }

    /**
     * Checks if the line is RTL.
     */
    public boolean isRTL() {
        return _isRTL;
    }

    /**
     * Returns text with all characters from the line
     */
    public String getText() {
        // Built once from the characters in order, e.g. 'H' then 'i' gives "Hi"; later calls
        // return the same string until addCharacter resets the cache.
        if (_text == null) {
            StringBuilder builder = new StringBuilder();
            for (MocrCharacter ch : _characters) {
                builder.append(ch.getUnicode());
            }
            _text = builder.toString();
        }
        return _text;
    }

    /**
     * Add character to text line
     * @param ch character to add
     */
    void addCharacter(MocrCharacter ch) {
        _characters.add(ch);
        // Clears the cached text so the next getText includes the new character.
        _text = null;
    }

    void addWordInfo(MocrWordInfo wi) {
        _wordsInfo.add(wi);
    }

    /**
     * Sets the bounding rectangle for the line.
     */
    void setRect(Rect newRect){
        _rect = newRect;
    }

    /**
     * Sets the bounding rectangle for the line.
     */
    void setRect(int left, int top, int right, int bottom){
        // Replaces the Rect object rather than changing it, so a Rect obtained earlier from
        // getRect keeps its old values.
        _rect = new Rect(left, top, right, bottom);
    }

    /**
     * Sets the quadrangle of the line.
     */
    void setQuadrangle(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4){
        // The first call (length 0) allocates four new Points; later calls change those Points in
        // place, so an array already returned by getQuadrangle sees the new coordinates.
        if(_quadrangle.length != 4){
            _quadrangle = new Point[4];
            _quadrangle[0] = new Point(x1,y1);
            _quadrangle[1] = new Point(x2,y2);
            _quadrangle[2] = new Point(x3,y3);
            _quadrangle[3] = new Point(x4,y4);
        }
        else{
            _quadrangle[0].x = x1; _quadrangle[0].y = y1;
            _quadrangle[1].x = x2; _quadrangle[1].y = y2;
            _quadrangle[2].x = x3; _quadrangle[2].y = y3;
            _quadrangle[3].x = x4; _quadrangle[3].y = y4;
        }
    }

    /**
     * Sets base line
     * @param _baseLineCoord base line coordinate
     */
    void setBaseLine(int _baseLineCoord){
        _baseLine = _baseLineCoord;
    }
    /**
     * Sets RTL flag
     * @param newIsRTL true for RTL line
     */
    void setRTL(boolean newIsRTL){
        _isRTL = newIsRTL;
    }

    public String toString() {
        // Without word information, the result is just the line's text.
        if ( _wordsInfo.isEmpty() )
            return getText();
        final StringBuilder structuredText = new StringBuilder();
        structuredText.append("Text: ").append(getText()).append('\n');
        structuredText.append("Words info:\n");
        for (MocrWordInfo wordInfo : _wordsInfo) {
            // words with attribute bit 2 are skipped
            if ((wordInfo.getAttributes() & 2) != 0)
                continue;

            // Prints the ORIGINAL spellings first, then each other variant as "label:word", one
            // output line per word.
            for (MocrWordVariant variant : wordInfo.getWordVariants())
                if (variant.getWordVariantType() == MocrWordVariant.WordVariantType.ORIGINAL)
                    structuredText.append(' ').append(variant.getWord());

            for (MocrWordVariant variant : wordInfo.getWordVariants()) {
                if (variant.getWordVariantType() != MocrWordVariant.WordVariantType.ORIGINAL) {
                    String abbrev = null;

                    // Only PRIMARY_FORM variants get a label here.
                    if (variant.getWordVariantType() == MocrWordVariant.WordVariantType.PRIMARY_FORM)
                        abbrev = "PF";

                    structuredText.append(' ').append(abbrev).append(':').append(variant.getWord());
                }
            }
            structuredText.append('\n');
        }

        return structuredText.toString();
    }

    public Object clone() {
        MocrTextLine result = new MocrTextLine();

        // Only reserves room; the loop below fills the list.
        result._characters.ensureCapacity(this._characters.size());
        for (MocrCharacter c : this._characters) {
            // Characters and word infos are copied through their own clone methods rather than
            // shared with this line.
            result.addCharacter((MocrCharacter)c.clone());
        }

        result._wordsInfo.ensureCapacity(this._wordsInfo.size());
        for (MocrWordInfo wi : this._wordsInfo) {
            result.addWordInfo((MocrWordInfo) wi.clone());
        }

        // A new Rect and new Points, so changing the clone's geometry leaves the original
        // unchanged.
        result._rect = new Rect(this._rect);

        result._quadrangle = new Point[this._quadrangle.length];
        for (int i = 0; i < _quadrangle.length; i++) {
            result._quadrangle[i] = new Point(_quadrangle[i].x, _quadrangle[i].y);
        }

        result._baseLine = this._baseLine;
        result._isRTL = this._isRTL;

        return result;
    }

    /**
     * The write order here is the stream format; readObject reads the same fields in the same
     * order.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeObject(_characters);
        out.writeObject(_wordsInfo);
        out.writeInt(_rect.left);
        out.writeInt(_rect.top);
        out.writeInt(_rect.right);
        out.writeInt(_rect.bottom);
        out.writeInt(_baseLine);
        // The point count comes before the coordinates so readObject knows how many pairs to read,
        // e.g. 4 means eight ints follow.
        out.writeInt(_quadrangle.length);

        for (Point p : _quadrangle) {
            out.writeInt(p.x);
            out.writeInt(p.y);
        }

        out.writeBoolean(_isRTL);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Both lists are restored as whole objects, so each element goes through its own
        // deserialization.
        _characters = (ArrayList<MocrCharacter>) in.readObject();
        _wordsInfo = (ArrayList<MocrWordInfo>) in.readObject();
        _rect = new Rect();
        _rect.left = in.readInt();
        _rect.top = in.readInt();
        _rect.right = in.readInt();
        _rect.bottom = in.readInt();
        _baseLine = in.readInt();

        int length = in.readInt();
        _quadrangle = new Point[length];

        for (int i = 0; i < length; ++i) {
            Point p = new Point();
            p.x = in.readInt();
            p.y = in.readInt();
            _quadrangle[i] = p;
        }

        // The RTL flag is last, matching writeObject; _text is not in the stream.
        _isRTL = in.readBoolean();
    }
}
