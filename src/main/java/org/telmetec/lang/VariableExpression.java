/*
 * Declares a template variable when evaluated, taking one of four paths. The sql and style types
 * build an object from the text their body writes. Any other type with an assignment expression
 * evaluates it as a JavaScript var, and otherwise a typed default is assigned. The context is
 * cached in ectx at the start of eval and the private helpers read it from there, so they only
 * work inside an eval call. knownTypes maps type names to the TYPE constants.
 */
package org.telmetec.lang;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.telmetec.core.ExecutionContext;
import org.telmetec.core.SQLType;
import org.telmetec.core.TextStyle;

/**
 * Implementa uma expressão para declaração de variável.
 * 
 */
public class VariableExpression implements Expression {

	private boolean hasBody; // possui corpo
	private String varName;
	private int type;
	private String attrExp;
	private ExecutionContext ectx;
	private int sourceLine;
	private List<Expression> body;

	private Expression parent;	
	
	public final static int TYPE_STRING = 0;
	public final static int TYPE_NUMBER = 1;
	public final static int TYPE_DATE = 2;
	public final static int TYPE_XML = 3;

	/**
	 * representa uma consulta sql
	 */
	public final static int TYPE_SQL = 4;
	
	/**
	 * representa um estilo de texto
	 */
	public final static int TYPE_STYLE = 5;

	public VariableExpression(String varName, String type,
			String attrExp, Expression parent) {
		super();
		this.varName = varName;
		this.parent = parent;
		this.type = fromString(type);
		// An empty assignment counts as absent, so the declaration falls back to the default
		// value.
		this.attrExp = attrExp != null && attrExp.length() > 0 ? attrExp : null;
	}

	private int fromString(String type) {
		// The type name must be a key of knownTypes, as isKnownType checks, because a missing
		// entry cannot be unboxed to int.
		return knownTypes.get(type);
	}

	public void eval(ExecutionContext ctx) {
		this.ectx = ctx;
		if (this.type == TYPE_SQL) {
			declareSQL();
		} else if (this.type == TYPE_STYLE){
			declareStyle();
		} else if (this.attrExp != null) {
			declareWithAttribution();
		} else {
			declareWithDefaultValue();
		}
	}
	
	private void declareStyle(){
		TextStyle style = new TextStyle();
		int sepIdx;
		for (Expression e : this.body){
			ectx.getOut().bookmark();
			e.eval(ectx);
			// The output of each body expression is captured instead of printed and read as one
			// name: value pair, for example " color: red; " gives key color and value red.
			String line = ectx.getOut().restoreBookmark().trim();
			if (line.endsWith(";")){ // remove o ponto e vírgula final
				line = line.substring(0, line.length() - 1);
			}
			sepIdx = line.indexOf(":");
			if (sepIdx < 0){ // linha sem ':' (em branco) não declara nada
				continue;
			}
			style.set(line.substring(0, sepIdx).trim(), line.substring(sepIdx + 1).trim());
		}
		ectx.putVariable(this.varName, style);
	}
	
	
	private void declareSQL() {
		StringBuilder buf = new StringBuilder();
		for (Expression e : this.body) {
			ectx.getOut().bookmark();
			e.eval(ectx);
			// Each captured piece is trimmed and followed by a newline, so the SQL text keeps one
			// fragment per line.
			buf.append(ectx.getOut().restoreBookmark().trim()).append("\n");
		}
		
		// buf is edited in place, so the returned string is not needed here.
		processParameters(buf);
		
		final SQLType sqlType = ectx.getSqlTypeFactory().build(buf.toString());
		sqlType.setContext(ectx);
		// The query is closed by a cleanup task registered with the context, not by this
		// expression.
		ectx.addCleanupTask(new Runnable(){public  void run(){sqlType.close();}});
		ectx.putVariable(this.varName, sqlType);
	}
	
	private String processParameters(StringBuilder buf){
		// Matches brace-wrapped word tokens such as {id}. The whole token, braces included, is
		// passed to evalJavaScript and the string form of the result replaces it, with null
		// becoming "null".
		Pattern p = Pattern.compile("\\{\\w+\\}", 
				Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher m = p.matcher(buf);
		while (m.find()) {
			String body = m.group().trim();
			try{
				String pvalue = "" + ectx.evalJavaScript(body);
				buf.replace(m.start(), m.end(), pvalue);
				// Matching restarts from the beginning because the replacement shifts later
				// offsets. If evaluation fails the matcher is not reset, so the search continues
				// past the token and leaves it in the text.
				m.reset(buf);
			}catch(Exception e){
				this.ectx.error("sql", this, "Erro ao processar parâmetro {"+body+"}", e);
			}
		}
		return buf.toString();
	}

	

	
	private void declareWithAttribution() {
		try {
			StringBuilder buf = new StringBuilder();
			// The parentheses keep the expression as one value, for example name total with a + b
			// gives var total = (a + b);.
			buf.append("var ").append(varName).append(" = (").append(attrExp)
					.append(");");
			ectx.evalJavaScript(buf.toString());
		} catch (Exception e) {
			ectx.error("$var()", this, "Erro ao declarar variável '"+varName+"':", e);
		}

	}

	private void declareWithDefaultValue() {
		try {
			StringBuilder buf = new StringBuilder();
			buf.append("var ").append(varName).append(" = ");
			// Only string, number, date and xml reach this switch, since sql and style take their
			// own paths in eval.
			switch (type) {
			case TYPE_STRING:
				buf.append("'';");
				break;
			case TYPE_NUMBER:
				buf.append("0;");
				break;
			case TYPE_DATE:
				buf.append("new Date();");
				break;
			case TYPE_XML:
				buf.append("null;");
				break;
			}
			ectx.evalJavaScript(buf.toString());
		} catch (Exception e) {
			// Unlike the other paths, a failure here propagates as an IllegalStateException
			// instead of going to ctx.error.
			throw new IllegalStateException(e);
		}
	}

	public void setHasBody(boolean b) {
		this.hasBody = b;
	}

	public boolean hasBody() {
		return this.hasBody;
	}

	public void addBodyExpression(Expression e) {
		// Created on the first add, so it stays null for declarations without a body.
		if (this.body == null) {
			this.body = new ArrayList<Expression>();
		}
		this.body.add(e);
	}

	@Override
	public String toString() {
		return "VariableExpression [hasBody=" + hasBody + ", varName="
				+ varName + ", type=" + type + ", body.size=" + (body == null ? 0 : body.size())
				+ "]";
	}

	private static Map<String, Integer> knownTypes = new HashMap<String, Integer>();
	static {
		knownTypes.put("string", TYPE_STRING);
		knownTypes.put("number", TYPE_NUMBER);
		knownTypes.put("date", TYPE_DATE);
		knownTypes.put("xml", TYPE_XML);
		knownTypes.put("sql", TYPE_SQL);
		knownTypes.put("style", TYPE_STYLE);
	}

	public static boolean isKnownType(String type) {
		return knownTypes.containsKey(type);
	}

	public static boolean requiresBody(String type) {
		int t = knownTypes.get(type);
		// sql and style are the two types whose value is built from a body; like fromString, this
		// needs a known type name.
		return t == TYPE_SQL || t == TYPE_STYLE;
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	public Expression getParent() {
		return parent;
	}
	
	
	
	
}
