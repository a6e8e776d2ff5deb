/*
 * Holds one field's text lines, its type and its sub-components, with the same cached,
 * space-joined text as the component class. Adding a line clears the cached text.
 * initBcrComponentsArray resets the component list, and setBcrComponent then fills it by index.
 * Clone copies lines and components one by one, and custom serialization writes only lines, type
 * and components, so the text is rebuilt after reading.
 */
package com.mitavik.mobile.ocr4.layout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class MocrBcrField implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private ArrayList<MocrTextLine> textLines = null;
	private MocrBcrFieldType fieldType;
	private ArrayList<MocrBcrComponent> components;
	private String text = null;

	MocrBcrField() {
		this.textLines = new ArrayList<MocrTextLine>();
		fieldType = MocrBcrFieldType.values()[0];
		components = new ArrayList<MocrBcrComponent>();
	}

	public List<MocrTextLine> getTextLines() {
		return this.textLines;
	}

	public List<MocrBcrComponent> getComponents() {
		return this.components;
	}

	public MocrBcrFieldType getType() {
		return this.fieldType;
	}

	public String getText() {
		if (this.text == null) {
			this.text = "";
			int i = 0;
			for (MocrTextLine textLine : this.textLines) {
				if (i++ != 0)
					this.text += ' ';
				this.text += textLine.toString();
			}
		}
		return this.text;
	}

	void addTextLine(MocrTextLine newTextLine) {
		this.textLines.add(newTextLine);
		this.text = null;
	}

	void initBcrComponentsArray(int componentsCount) {
		// Drops any earlier components; the count only sizes the capacity, so the list stays empty
		// until setBcrComponent adds entries.
		this.components = new ArrayList<MocrBcrComponent>(componentsCount);
	}

	void setBcrComponent(int index, MocrBcrComponent component) {
		// This inserts rather than replaces, so index must lie between 0 and the current size, and
		// later entries shift right.
		this.components.add(index, component);
	}

	void setType(MocrBcrFieldType newType) {
		this.fieldType = newType;
	}

	void setType(int newType) {
		this.fieldType = MocrBcrFieldType.values()[newType];
	}

	@Override
	public String toString() {
		String ret = fieldType.name() + ": ";
		ret += this.getText();
		ret += "\n";

		// Component strings follow one another with no separator between them.
		for (MocrBcrComponent bcrComponent : this.components) {
			ret += bcrComponent.toString();
		}
		return ret;
	}

	@Override
	public Object clone() {
		MocrBcrField clone = new MocrBcrField();
		for (MocrTextLine textLine : this.textLines) {
			clone.addTextLine((MocrTextLine) textLine.clone());
		}
		clone.fieldType = this.fieldType;
		for (MocrBcrComponent component : this.components) {
			clone.components.add((MocrBcrComponent) component.clone());
		}
		return clone;
	}

	private void writeObject(ObjectOutputStream o) throws IOException {
		o.writeObject(this.textLines);
		o.writeObject(this.fieldType);
		o.writeObject(this.components);
	}

	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException {
		// Fields are read in the order writeObject wrote them, so both methods must change
		// together; text stays null and getText rebuilds it.
		this.textLines = (ArrayList<MocrTextLine>) o.readObject();
		this.fieldType = (MocrBcrFieldType) o.readObject();
		this.components = (ArrayList<MocrBcrComponent>) o.readObject();
	}
}
