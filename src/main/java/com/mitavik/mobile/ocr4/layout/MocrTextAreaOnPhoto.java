package com.mitavik.mobile.ocr4.layout;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.text.TextUtils;

import com.mitavik.mobile.ocr4.FrameMerger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents an area with text on an image.
 *
 * <p>In fact, this area is a quadrangle with 4 vertices.</p>
 *
 * <p>The text area may contain other text areas, i.e. it may have child areas.</p>
 */
public final class MocrTextAreaOnPhoto {
    private ArrayList<Point> _quadrangle = new ArrayList<Point>();
    private ArrayList<MocrTextLine> _textLines = new ArrayList<MocrTextLine>();
    private FrameMerger.DataCaptureFieldTag _dataCaptureFieldTag;
    private ArrayList<MocrTranslationSegment> _translationSegments = new ArrayList<MocrTranslationSegment>();
    private ArrayList<MocrTextAreaOnPhoto> _components = new ArrayList<MocrTextAreaOnPhoto>();
    private Bitmap _image;

    /**
     * Default constructor
     */
    MocrTextAreaOnPhoto(){
        // Exactly four vertices are always present, so getQuadrangleVertex and toString can index
        // 0..3 without a size check.
        for(int i = 0; i < 4; ++i) {
            _quadrangle.add(new Point(0,0));
        }
        _image = null;
    }

    /**
     * Returns one of the vertices of the quadrangle describing this text area
     * @param index index of the vertex to get
     */
    public Point getQuadrangleVertex(int index) {
        // Gives a clear message. setQuadrangleVertex has no such check and relies on the list
        // throwing IndexOutOfBoundsException.
        if(index < 0 || index >= 4) {
            throw new RuntimeException("index < 0 || index >= 4");
        }
        // Returns the stored Point, so changing it moves the vertex.
        return _quadrangle.get(index);
    }

    /**
     * Sets one of the vertices of the quadrangle describing this text area
     * @param vIndex index of the vertex to set
     * @param x x-coordinate of the vertex
     * @param y y-coordinate of the vertex
     */
    public void setQuadrangleVertex(int vIndex, int x, int y) {
        _quadrangle.get(vIndex).x = x;
        _quadrangle.get(vIndex).y = y;
    }

    /**
     * Returns the data capture field tag of this text area.
     */
    public FrameMerger.DataCaptureFieldTag getDataCaptureFieldTag() {
        return _dataCaptureFieldTag;
    }

    /**
     * Sets the data capture field tag.
     * <p>
     * @param _dataCaptureFieldTag ordinal of the tag
     */
    private void setDataCaptureFieldTag(int _dataCaptureFieldTag) {
        // The argument is an enum ordinal. Values outside 0..values().length-1 throw, and
        // reordering the enum changes which tag a number maps to.
        this._dataCaptureFieldTag = FrameMerger.DataCaptureFieldTag.values()[_dataCaptureFieldTag];
    }

    /**
     * Returns recognized text in this text area
     * @return Recognized text
     */
    public String getText() {
        // Lines are joined with "\n", and an area without lines gives an empty string.
        return TextUtils.join("\n", getTextLinesStringList());
    }

    /**
     * Returns recognized text in this text area as a list of lines
     * @return Recognized text as list of lines
     */
    private List<String> getTextLinesStringList() {
        List<String> result = new ArrayList<String>();
        for (MocrTextLine line : _textLines) {
            result.add(line.getText());
        }
        return result;
    }

    /**
     * Add additional text line
     * @param line text line to add
     */
    void addText(MocrTextLine line) {
        _textLines.add(line);
    }

    /**
     * Add child text area
     * @param component text area to add
     */
    private void addComponent(final MocrTextAreaOnPhoto component) {
        _components.add(component);
    }

    /**
     * Returns a collection of lines contained in this text area.
     */
    public Collection<MocrTextLine> getTextLines() {
        return _textLines;
    }

    /**
     * Returns a collection of child text areas.
     */
    public Collection<MocrTextAreaOnPhoto> getComponents() {
        return this._components;
    }

    public Collection<MocrTranslationSegment> getTranslationSegments() {
        return _translationSegments;
    }

    private void addTranslationSegment(MocrTranslationSegment newTranslationSegment) {
        _translationSegments.add(newTranslationSegment);
    }

    /**
     * Returns a bitmap with a fragment of image processed by OCR.
     */
    public Bitmap getImage() {
        return _image;
    }

    /**
     * Sets the bitmap of the area.
     */
    private void setImageFromGrayData(int width, int height, byte[] _imageData) {
        // One byte per pixel, row by row. For example, width 4 and height 3 need exactly 12 bytes.
        if (_imageData.length != width * height) {
            throw new RuntimeException("data.length != width * height");
        }
        _image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Masking turns the signed byte into 0..255, so byte -1 becomes 255 rather than a
                // negative int.
                int pixelValue = _imageData[y * width + x] & 0xff;
                // The gray value goes into R, G and B with alpha 255. For example, 0x80 becomes
                // 0xFF808080.
                int rgbColor = 0xff << 24 |
                               pixelValue << 16 |
                               pixelValue << 8 |
                               pixelValue;
                _image.setPixel(x, y, rgbColor);
            }
        }
    }


    public String toString() {
        String asString = "'" + getText() + "'" + "\n";
        asString += "[ ";
        for(int i = 0; i < 4; ++i) {
            asString += "(" + _quadrangle.get(i).x + " " + _quadrangle.get(i).y + ")";
            if(i < 3) {
                asString += ", ";
            }
        }
        asString += "]\n";
        return asString;
    }

    public boolean isRTL() {
        // Direction comes from the first line only, and an area without lines is never RTL.
        return !_textLines.isEmpty() && _textLines.get(0).isRTL();
    }
}
