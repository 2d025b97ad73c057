/*
 * Helper functions that ExecutionContext exposes to scripts as _ctxFunctions. They cover XPath
 * lookups on DOM nodes, value formatting driven by a TextStyle, padding and repetition of strings,
 * runs of newlines, and a pass-through to SQLUtils.sqlOpen. The class holds no state, and each
 * XPath call compiles its expression anew. format relies on padl, padr and padc for fixed-width
 * output.
 */
package org.telmetec.core;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Functions {

    /**
     * Encontra uma lista de XMLNode a partir do node base e do caminho xpath
     * informado.
     *
     * @param baseNode
     * @param xPathQuery
     * @return
     * @throws Exception
     */
    public NodeList xmlList(Node baseNode, String xPathQuery) throws Exception {
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(xPathQuery);

        return (NodeList) expr.evaluate(baseNode, XPathConstants.NODESET);
    }

    /**
     * Extrai o texto de uma elemento XML a partir do node base e do xpath
     * informado.
     *
     * @param baseNode
     * @param xPathQuery
     * @return
     * @throws Exception
     */
    public String xmlText(Node baseNode, String xPathQuery) throws Exception {
        // A null base node yields an empty string, but a path that matches nothing throws. The
        // text found is trimmed.
        if (baseNode == null) {
            return "";
        }
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(xPathQuery);
        Node n = (Node) expr.evaluate(baseNode, XPathConstants.NODE);
        
        if(n==null){
        	throw new IllegalStateException("Elemento '"+xPathQuery+"' não encontrado.");
        }
        
        String text = n.getTextContent();

        return text == null ? "" : text.trim();
    }
    /**
     * Extrai o elemento a partir base e do xpath informado.
     *
     * @param baseNode
     * @param xPathQuery
     * @return
     * @throws Exception
     */
    public Node xmlElem(Node baseNode, String xPathQuery) throws Exception {        
        // Unlike xmlText, both a null base node and a path that matches nothing yield null.
        if (baseNode == null) {
            return null;
        }
        XPathFactory xPathfactory = XPathFactory.newInstance();
        XPath xpath = xPathfactory.newXPath();
        XPathExpression expr = xpath.compile(xPathQuery);
        
        return (Node) expr.evaluate(baseNode, XPathConstants.NODE);        
    }

    public String p(Object value, Object style) throws Exception {
        // A null value prints as the word null. A String style is parsed inline; any other style
        // must already be a TextStyle.
        if (value == null) {
            return "null";
        }
        if (style != null) {
            if (style instanceof String) {
                style = buildInlineStyle((String) style);
            }
            return format(value, (TextStyle) style);
        } else {
            return value.toString();
        }
    }

    private TextStyle buildInlineStyle(String style) {
        // Each item is split at its first colon, so "toFormat:HH:mm" sets key toFormat to HH:mm.
        // Every item needs a colon, because indexOf returning -1 makes substring throw. A trailing
        // semicolon is harmless, since split drops trailing empty items.
        String[] v = style.split(";");
        TextStyle ts = new TextStyle();

        for (String item : v) {
            int sepIdx = item.indexOf(":");
            ts.set(item.substring(0, sepIdx).trim(), item.substring(sepIdx + 1).trim());
        }
        return ts;
    }

    /**
     * Gera quebras de linha.
     *
     * @param qtd
     * @return
     */
    public String line(int qtd) {
        StringBuilder b = new StringBuilder();
        // A count of zero or less returns an empty string.
        for (int i = 0; i < qtd; i++) {
            b.append("\n");
        }
        return b.toString();
    }

    private String format(Object value, TextStyle style) throws Exception {
        String result = null;

        String toFormat = style.getToFormat();
        // Conversion happens only when toFormat is set, and then type is mandatory. "number"
        // parses a String through Double and applies DecimalFormat. "date" parses a String with
        // fromFormat, defaulting to ddMMyyyy, before applying SimpleDateFormat. Any other type
        // falls back to toString.
        if (toFormat != null) {
            String type = style.getType();
            if (type == null) {
                throw new IllegalStateException("$p(): Para usar style.toFormat então informe style.type");
            }
            if ("number".equals(type)) {
                if (value instanceof String) {
                    value = new Double((String) value);
                }
                result = new DecimalFormat(toFormat).format(value);
            } else if ("date".equals(type)) {
                if (value instanceof String) {
                    String fromFormat = style.getFromFormat();
                    if (fromFormat == null) {
                    	fromFormat="ddMMyyyy";
                    }
                    SimpleDateFormat sdfFrom = new SimpleDateFormat(fromFormat);
                    value = sdfFrom.parse((String) value);
                }
                result = new SimpleDateFormat(toFormat).format(value);
            } else {
                result = value.toString();
            }
        } else {
            result = value.toString();
        }

        int size = style.getSize();
        // A positive size fixes the width. align defaults to left, which pads on the right; right
        // pads on the left; center splits the padding. fill defaults to a space.
        if (size > 0) {
            String align = style.getAlign();
            String fill = style.getFill();
            if (align == null) {
                align = "left";
            }
            if (fill == null) {
                fill = " ";
            }

            if (align.equals("left")) {
                result = padr(result, size, fill);
            } else if (align.equals("center")) {
                result = padc(result, size, fill);
            } else if (align.equals("right")) {
                result = padl(result, size, fill);
            } else {
                throw new IllegalStateException("Style.align inválido: " + align);
            }
        }

        return result;
    }

    public String padl(String s, int size, String fill) {
        if (s.length() == size) {
            return s;
        }
        // Longer strings are cut to their first size characters whatever the alignment. Shorter
        // ones are filled, so padl("42", 5, "0") gives "00042".
        if (s.length() > size) {
            return s.substring(0, size);
        }
        return replicate(fill, size - s.length()) + s;
    }

    public String padr(String s, int size, String fill) {
        if (s.length() == size) {
            return s;
        }
        if (s.length() > size) {
            return s.substring(0, size);
        }
        return s + replicate(fill, size - s.length());

    }

    public String padc(String s, int size, String fill) {
        int len = s.length();
        if (len == size) {
            return s;
        }
        if (len > size) {
            return s.substring(0, size);
        }

        // For "ab" in width 7, dif is 5, lp is 2 and rp is 3, so an odd remainder goes to the
        // right.
        int dif = size - len;
        int lp = dif / 2;
        int rp = dif - lp;

        return replicate(fill, lp) + s + replicate(fill, rp);
    }

    public String replicate(String s, int size) {
        StringBuilder b = new StringBuilder();
        // Each pass appends the whole string, so replicate("ab", 3) gives "ababab". A count of
        // zero or less gives an empty string.
        for (int i = 0; i < size; i++) {
            b.append(s);
        }
        return b.toString();
    }

	/**
	 * Lets scripts open a query through the same parameter lookup that SQLType.exec uses.
	 */
	public boolean sqlOpen(SQLType sql,ExecutionContext ectx){
		return SQLUtils.sqlOpen(sql,ectx);
	}
}
