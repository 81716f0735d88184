package uk.ac.calvidor.cs.img.cohse.proxy;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import uk.ac.calvidor.cs.img.cohse.locate.LocatorNode;

/**
* Internal class used to wrap each node in a DOM document tree,
* allowing it to be processed as a {@link LocatorNode}.
* Methods are implemented to extract and modify any required information
* from the wrapped DOM node.
*
*/
class ProxyAnnotatorNode extends LocatorNode
{
	private ProxyAnnotatorDocument document;
	private Node domNode;

	public LocatorNode copy()
	{
		// The clone is shallow, so the copy has no DOM children, and it is built without a locator
		// parent.
		return(new ProxyAnnotatorNode(document,domNode.cloneNode(false)));
	}
	
	public String getName()
	{
		String name = domNode.getNodeName();
		// A null node name comes back as an empty string rather than null.
		return(name!=null?name.trim():"");
	}
	
	public String getXML()
	{
		Transformer transformer;
		
		try
		{
			transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();

			// Without the declaration the result is a bare fragment for this node and its subtree.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
			transformer.transform(new DOMSource(domNode),new StreamResult(writer));

			return(writer.toString());
		}
		catch (Exception exception)
		{
			// this should never happen
			throw new Error("Unexpected exception: "+exception);
		}
	}
	
	public boolean isTextNode()
	{
		return(domNode instanceof Text);
	}

	protected List<LocatorNode> createInitialChildren()
	{
		List<LocatorNode> initialChildren = new ArrayList<LocatorNode>();

		// Each child is wrapped with this node as its locator parent, unlike copy().
		for (Node domNode:getChildDOMNodeList()) 
			initialChildren.add(new ProxyAnnotatorNode(document,this,domNode));

		return(initialChildren);
	}

	protected void insertChildIntoUnderlyingStructure(LocatorNode child, int index)
	{
		// DOM nodes need to be added and removed immediately - otherwise the u/s
		// DOM document tree will not correspond to the locator engine tree

		domNode.insertBefore(getDOMNode(child),getChildDOMNodeAt(index));
	}
	
	protected void removeChildFromUnderlyingStructure(LocatorNode child)
	{
		// DOM nodes need to be added and removed immediately - otherwise the u/s
		// DOM document tree will not correspond to the locator engine tree

		domNode.removeChild(getDOMNode(child));
	}
	
	protected String getTextOrNull()
	{
		// Under DOM, element nodes have a null node value, so only text-like nodes give text here.
		return(domNode.getNodeValue());
	}
	
	ProxyAnnotatorNode(ProxyAnnotatorDocument document, Node domNode)
	{
		super(document);
		
		initialise(document,domNode);
	}
	
	private ProxyAnnotatorNode(ProxyAnnotatorDocument document, LocatorNode parent, Node domNode)
	{
		super(parent);
		
		initialise(document,domNode);
	}

	private void initialise(ProxyAnnotatorDocument document, Node domNode)
	{
		this.document = document;
		this.domNode = domNode;
	}

	private List<Node> getChildDOMNodeList()
	{
		List<Node> childDOMNodeList = new ArrayList<Node>();
		
		// Children are copied into a list at call time, so later inserts or removals don't change
		// it.
		for (Node domNode = this.domNode.getFirstChild(); domNode!=null; domNode = domNode.getNextSibling())
			childDOMNodeList.add(domNode);
		
		return(childDOMNodeList);
	}

	private Node getChildDOMNodeAt(int index)
	{
		NodeList domNodeList = domNode.getChildNodes();
		
		// if index is beyond last child, then assume end of list
		
		return(index<domNodeList.getLength()?domNodeList.item(index):null);
	}

	private Node getDOMNode(LocatorNode node)
	{
		// Every child passed in must be a ProxyAnnotatorNode or this cast fails.
		return(((ProxyAnnotatorNode) node).domNode);
	}
}
