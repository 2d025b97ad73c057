/*
 * Writes one newline character to the context output each time it is evaluated. It takes no body
 * and keeps its parent and source line for the tree.
 */
package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma expressão New Line. 
 * 
 */
public class NewLineExpression implements Expression {

	private int sourceLine;
	private Expression parent;
	
	public NewLineExpression(Expression parent){
		this.parent = parent;
	}
	
	public void eval(ExecutionContext ctx) {
		ctx.getOut().add("\n");
	}

	public boolean hasBody() {
		return false;
	}

	public void addBodyExpression(Expression e) {}

	@Override
	public String toString() {
		return "NewLine []";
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
