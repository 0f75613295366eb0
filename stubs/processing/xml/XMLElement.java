/* Stand-in for Processing 1.x's processing.xml.XMLElement, which no registry serves: only what the
   sketch calls. The parsing is handed on to processing.data.XML of Processing's core. */
package processing.xml;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.data.XML;

public class XMLElement {
  XML xml;
  ArrayList<XMLElement> children = new ArrayList<XMLElement>(); //child elements, no text nodes

  public XMLElement(PApplet parent, String filename) {
    this(parent.loadXML(filename));
  }

  XMLElement(XML xml) {
    this.xml = xml;
    for (XML child : xml.getChildren()) {
      if (!child.getName().startsWith("#")) children.add(new XMLElement(child));
    }
  }

  public int getChildCount() {
    return children.size();
  }

  public XMLElement getChild(int index) {
    return children.get(index);
  }

  public int getIntAttribute(String name) {
    return xml.getInt(name);
  }

  public String getContent() {
    return xml.getContent();
  }
}
