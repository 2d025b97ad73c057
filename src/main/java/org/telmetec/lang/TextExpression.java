/*
 * Holds a fixed piece of template text and appends it unchanged to the context output on every
 * evaluation. It is a leaf and ignores any body expression offered to it.
 */
package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

public class TextExpression implements Expression {

	/**
	 * Written exactly as given, with no script evaluation.
	 */
	private String text;

	private int sourceLine;
	
	private Expression parent; 
	
	public TextExpression(String text, Expression parent) {
		this.text = text;
		this.parent = parent;
	}

	public void eval(ExecutionContext ctx) {
		// imprime o texto
		ctx.getOut().add(this.text);
	}

	public boolean hasBody() {
		return false;
	}

	public void addBodyExpression(Expression e) {
	}

	@Override
	public String toString() {
		return "TextExpression [text=" + text + "]";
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
