package selveria.cfmu.chmi.workspace.impl;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One element of an XML tree (see {@link XMLTools}): its name, attributes, text and child elements.
 */
public class Node
{
    private Node parent;

    private String name;

    private final Hashtable<String, String> attributes;

    private Vector<Node> children;

    private String text = "";

    /**
     * Creates an element and adds it to the children of its parent.
     *
     * @param aParent the parent element, or null for a root
     * @param aName the element name
     * @param aAttributes the attributes, or null for none
     */
    public Node(Node aParent, String aName, Hashtable<String, String> aAttributes)
    {
        name = aName;
        attributes = (aAttributes == null) ? new Hashtable<String, String>() : aAttributes;
        if (aParent != null)
        {
            aParent.addChild(this);
        }
    }

    public Node getParent()
    {
        return parent;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String aName)
    {
        name = aName;
    }

    /**
     * @return the attribute value, null when the element has no such attribute
     */
    public String getAttribute(String aName)
    {
        return attributes.get(aName);
    }

    public void setAttribute(String aName, String aValue)
    {
        attributes.put(aName, aValue);
    }

    Hashtable<String, String> getAttributes()
    {
        return attributes;
    }

    /**
     * @return the text of the element, "" when it has none
     */
    public String getText()
    {
        return text;
    }

    public void setText(String aText)
    {
        text = aText;
    }

    public void addText(String aText)
    {
        text += aText;
    }

    /**
     * @return the children vector itself (changes to it change this element), null when there never were children
     */
    public Vector<Node> getChildren()
    {
        return children;
    }

    /**
     * @return every descendant element of that name, in document order
     */
    public Vector<Node> getChildrenByName(String aName)
    {
        Vector<Node> result = new Vector<Node>();
        collect(aName, result);
        return result;
    }

    private void collect(String aName, Vector<Node> aResult)
    {
        if (children != null)
        {
            for (Node child : children)
            {
                if (child.getName().equals(aName))
                {
                    aResult.add(child);
                }
                child.collect(aName, aResult);
            }
        }
    }

    /**
     * Appends a child and makes this element its parent; the former parent still lists it until it removes it.
     */
    public void addChild(Node aChild)
    {
        if (children == null)
        {
            children = new Vector<Node>();
        }
        children.add(aChild);
        aChild.parent = this;
    }

    /**
     * Removes a child of this element (nothing when it is not one).
     */
    public void removeChild(Node aChild)
    {
        if (children != null && children.remove(aChild) && aChild.parent == this)
        {
            aChild.parent = null;
        }
    }

    /**
     * Puts aNode in the place of the first child that has aNode's name.
     */
    public void replaceNode(Node aNode)
    {
        if (children != null)
        {
            for (int i = 0; i < children.size(); i++)
            {
                if (children.get(i).getName().equals(aNode.getName()))
                {
                    children.set(i, aNode).parent = null;
                    aNode.parent = this;
                    return;
                }
            }
        }
    }
}
