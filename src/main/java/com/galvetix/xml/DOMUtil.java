/*
 * Static helpers over the W3C DOM, built on JAXP: parsing from streams or URLs, creating empty
 * documents, serialising through an identity Transformer, finding child elements by exact or
 * prefix-stripped tag name, reading text, and converting element trees to and from nested
 * HashMaps. The public parse, create and write methods delegate to the Jaxp variants, which wrap
 * any Throwable in GenericException. getTempDocument shares one document among callers through
 * static fields guarded by the class lock.
 */
package com.galvetix.xml;

import com.galvetix.util.GenericException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class DOMUtil {
	/**
	 * Scratch document handed out by getTempDocument and replaced after a few uses.
	 */
	protected static Document docTmp = null;

	protected static int nTmpCount = 0;

	/**
	 * Manual test that parses and dumps doc.xml, builds a small document, calls dump both directly
	 * and by reflection, writes hage.txt and exits the JVM; any error is printed, not rethrown.
	 */
	public static void main(String args[]) {
		try {
			DOMUtil.dump(DOMUtil.getDocument(new FileInputStream("doc.xml"))
					.getDocumentElement(), 0);
			
			Document doc = DOMUtil.createDocument();
			Element html = doc.createElement("tag");
			doc.appendChild(html);
			// The shallow clone copies only the tag, and it is taken before the attribute is set,
			// so body is an empty tag element without attr, nested inside html.
			Element body = (Element) html.cloneNode(false);
			html.appendChild(body);
			html.setAttribute("attr", "bute");
			body.appendChild(doc.createTextNode("sd;lakfja;lsdkjfl;asdjf<<<l;jkasdfl;j"));
			
			DOMUtil.dump(html, 0);
			Method m = Class.forName("com.canon.bmlinks.service.DOMUtil").getMethod("dump",
					new Class[] { Class.forName("org.w3c.dom.Node"), Integer.TYPE });
			m.invoke(null,	new Object[] { html, new Integer(5) });
			DOMUtil.writeToOutputStream(doc, new FileOutputStream("hage.txt"), "utf-8",	true);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Works recursively: an element with child elements maps its tag to a nested map, otherwise to
	 * its direct text, so <a><b>1</b><c>2</c></a> becomes {a={b=1, c=2}}. Text beside child
	 * elements is dropped, and for a repeated sibling tag only the last value is kept.
	 */
	public static HashMap toTextHash(Element[] els) throws GenericException {
		HashMap ret = new HashMap();
		for (int i = 0; i < els.length; i++) {
			Element[] children = DOMUtil.getChildElements(els[i]);
			if (children != null && children.length > 0) {
				ret.put(els[i].getTagName(), toTextHash(children));
			} else {
				ret.put(els[i].getTagName(),	DOMUtil.getTextInElement(els[i]));
			}
		}
		return ret;
	}

	/**
	 * Inverse of toTextHash. The returned elements are created in doc but not attached, their
	 * order follows HashMap iteration rather than any source order, and a null value becomes the
	 * text null through string concatenation.
	 */
	public static Element[] fromTextHash(HashMap hash, Document doc)
			throws GenericException {
		Element[] ret = new Element[hash.size()];
		int count = 0;
		Iterator it = hash.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			Element el = doc.createElement(key);
			Object o = hash.get(key);
			if (o instanceof HashMap) {
				Element[] children = fromTextHash((HashMap) o, doc);
				for (int i = 0; i < children.length; i++) {
					el.appendChild(children[i]);
				}
			} else {
				el.appendChild(doc.createTextNode("" + o));
			}
			ret[count++] = el;
		}
		return ret;
	}

	/**
	 * Prints an element as its indented tag name without a newline, and any other node as its
	 * indented value with a newline; children get two more spaces, so <a>x</a> at count 0 prints
	 * a, then two spaces and x. Attributes are not printed.
	 */
	public static void dump(Node el, int count) {
		if (el.getNodeType() == Node.ELEMENT_NODE) {
			Element e = (Element) el;
			NodeList children = e.getChildNodes();
			for (int i = 0; i < count; i++) {
				System.out.print(" ");
			}
			System.out.print(e.getTagName());
			int len = children.getLength();
			for (int i = 0; i < len; i++) {
				DOMUtil.dump(children.item(i), count + 2);
			}
		} else {
			for (int i = 0; i < count; i++) {
				System.out.print(" ");
			}
			System.out.println(el.getNodeValue());

		}
	}

	/**
	 * Searches all descendants, not only direct children, and returns null when nothing matches.
	 */
	public static String getTextInFirstElementByTagName(Element parent,
			String tagName) {
		Element found = DOMUtil
				.getFirstElementByTagName(parent, tagName);
		if (found == null)
			return null;
		return DOMUtil.getTextInElement(found);
	}

	public static Element getFirstElementByTagName(Element parent,	String tagName) {
		// getElementsByTagName lists descendants in document order, so item 0 is the first match
		// in a depth-first walk.
		NodeList nl = parent.getElementsByTagName(tagName);
		if (nl.getLength() <= 0) return null;
		return (Element) nl.item(0);
	}

	/**
	 * Looks at direct children only and matches the full tag name, including any prefix.
	 */
	public static Element getFirstChildElementByTagName(Element parent,	String tagName) {
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE 
				&& ((Element) n).getTagName().equals(tagName)) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * The deep clone is imported into the parent's document, so child may belong to another
	 * document and stays where it is.
	 */
	public static void cloneAndAppendChild(Element parent, Element child) {
		parent.appendChild(parent.getOwnerDocument().importNode(
				(Element) child.cloneNode(true), true));
	}

	public static Element getFirstChildElement(Element parent) {
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * Collects element children only, in document order; text, comments and other nodes are
	 * skipped.
	 */
	public static ArrayList getChildElementsArrayList(Element parent) {
		NodeList children = parent.getChildNodes();

		int len = children.getLength();
		ArrayList ret = new ArrayList();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				ret.add(n);
			}
		}
		return ret;
	}

	/**
	 * Both names are compared after removeNS, so item matches a:item and b:item alike.
	 */
	public static ArrayList getChildElementsArrayListByTagNameIgnoreNS(Element parent, String tagName) {
		String realTagName = removeNS(tagName);
		NodeList children = parent.getChildNodes();
		int len = children.getLength();
		ArrayList ret = new ArrayList();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (realTagName.equals(removeNS(e.getTagName()))) {
					ret.add(e);
				}
			}
		}
		return ret;
	}

	public static Element[] getChildElementsByTagNameIgnoreNS(Element parent, String tagName) {
		ArrayList al = getChildElementsArrayListByTagNameIgnoreNS(parent, tagName);
		Element[] ret = new Element[al.size()];
		al.toArray(ret);
		return ret;
	}

	/**
	 * Keeps what follows the last colon: x:y:z gives z, a name without a colon is returned
	 * unchanged, and a trailing colon gives an empty string.
	 */
	public static String removeNS(String processedTagName) {
		int lastColonIdx = processedTagName.lastIndexOf(":");
		if (lastColonIdx < 0) return processedTagName;
		return processedTagName.substring(lastColonIdx + 1);
	}

	public static Element[] getChildElements(Element parent) {
		ArrayList al = getChildElementsArrayList(parent);
		Element[] ret = new Element[al.size()];
		al.toArray(ret);
		return ret;
	}

	public static ArrayList getChildElementsArrayListByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();

		int len = children.getLength();
		ArrayList ret = new ArrayList();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				Element e = (Element) n;
				if (tagName.equals(e.getTagName())) {
					ret.add(e);
				}
			}
		}
		return ret;
	}

	public static Element[] getChildElementsByTagName(Element parent, String tagName) {
		ArrayList al = getChildElementsArrayListByTagName(parent, tagName);
		Element[] ret = new Element[al.size()];
		al.toArray(ret);
		return ret;
	}

	/**
	 * Joins only direct Text children; CDATA sections and text inside child elements are left out,
	 * and an element without text gives an empty string.
	 */
	public static String getTextInElement(Element el) {
		StringBuffer buf = new StringBuffer();
		NodeList children = el.getChildNodes();
		int len = children.getLength();
		for (int i = 0; i < len; i++) {
			Node n = children.item(i);
			if (n.getNodeType() == Node.TEXT_NODE) {
				buf.append(((Text) n).getData());
			}
		}
		return new String(buf);
	}

	public static Document getDocument(URL url) throws GenericException {
		return getDocumentJaxp(url);
	}

	public static Document getDocument(InputStream in) throws GenericException {
		return getDocumentJaxp(in);
	}

	/**
	 * The first call creates the document, and later calls reuse it while counting; once the count
	 * passes 5, a new one replaces it, so each document serves six calls in a row. Nodes already
	 * made from an older temp document stay owned by that document.
	 */
	public static synchronized Document getTempDocument() throws GenericException {
		if (docTmp == null) {
			docTmp = DOMUtil.createDocument();
			nTmpCount = 0;
		} else {
			nTmpCount++;
			if (nTmpCount > 5) {
				docTmp = DOMUtil.createDocument();
				nTmpCount = 0;
			}
		}

		return docTmp;
	}

	public static Document createDocument() throws GenericException {
		return createDocumentJaxp();
	}

	public static byte[] toByteArray(Element root, String encoding, boolean omitHeader) throws GenericException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		DOMUtil.writeTo(root, os, encoding, omitHeader);
		return os.toByteArray();
	}

	public static Element read(InputStream is) throws GenericException {
		return DOMUtil.getDocument(is).getDocumentElement();
	}

	/**
	 * Defaults to UTF-8 with omitHeader true.
	 */
	public static void writeTo(Element root, OutputStream os) throws GenericException {
		DOMUtil.writeTo(root, os, "UTF-8", true);
	}

	/**
	 * root is deep-copied into a new document, so only that subtree is written and its own
	 * document is left unchanged.
	 */
	public static void writeTo(Element root, OutputStream os, String encoding,
			boolean omitHeader) throws GenericException {
		Document doc = DOMUtil.createDocument();
		doc.appendChild(doc.importNode(root.cloneNode(true),	true));
		DOMUtil.writeToOutputStream(doc, os, encoding, omitHeader);
	}

	public static void writeToOutputStream(Document doc, OutputStream os, String encoding, boolean omitHeader) throws GenericException {
		writeToOutputStreamJaxp(doc, os, encoding, omitHeader);
	}

	/**
	 * Reads the URL's content through a URLConnection; any error, including an I/O failure,
	 * becomes GenericException.
	 */
	public static Document getDocumentJaxp(URL url) throws GenericException {
		try {
			URLConnection con = url.openConnection();
			return getDocumentJaxp(con.getInputStream());
		} catch (Throwable t) {
			throw new GenericException(t);
		}
	}
	/**
	 * The factory is left non-namespace-aware, so tag names keep their prefixes for the IgnoreNS
	 * lookups to strip. setFeature throws if the parser lacks a feature, and that error is wrapped
	 * as well.
	 */
	public static Document getDocumentJaxp(InputStream in) throws GenericException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			// Do not resolve external entities or DTDs
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder b = f.newDocumentBuilder();
			return b.parse(in);
		} catch (Throwable t) {
			throw new GenericException(t);
		}
	}

	/**
	 * Creates a new factory and builder on every call; the returned document is empty and has no
	 * root element.
	 */
	public static Document createDocumentJaxp() throws GenericException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setValidating(false);
			DocumentBuilder b = f.newDocumentBuilder();
			return b.newDocument();
		} catch (Throwable t) {
			throw new GenericException(t);
		}
	}

	public static void writeToOutputStreamJaxp(Document doc, OutputStream os,
			String encoding, boolean omitHeader) throws GenericException {
		try {
			// newTransformer without a stylesheet copies the document unchanged to the stream,
			// with standalone set to no.
			Transformer transformer = TransformerFactory.newInstance()
					.newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, encoding);
			transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
			// omitHeader drops the XML declaration and also switches indentation on or off.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitHeader ? "yes"
					: "no");
			transformer.setOutputProperty(OutputKeys.INDENT, omitHeader ? "yes"
					: "no");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		} catch (Throwable t) {
			throw new GenericException(t);
		}
	}

	/**
	 * Returns the first element, in array order, whose tag equals tagName exactly, or null.
	 */
	public static Element getElementFromArrayByTagName(Element[] els,
			String tagName) {
		for (int i = 0; i < els.length; i++) {
			if (els[i].getTagName().equals(tagName)) {
				return els[i];
			}
		}
		return null;
	}

	/**
	 * Same lookup as getElementFromArrayByTagName, over a List whose items must all be Elements.
	 */
	public static Element getElementFromArrayListByTagName(List els,
			String tagName) {
		for (int i = 0; i < els.size(); i++) {
			if (((Element) els.get(i)).getTagName().equals(tagName)) {
				return (Element) els.get(i);
			}
		}
		return null;
	}
}
