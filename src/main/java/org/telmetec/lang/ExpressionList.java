/*
 * Keeps child expressions in insertion order and evaluates each one in turn against the same
 * context. It is the base class for the loop, group and if blocks, which add their own control
 * around this sequential evaluation.
 */
package org.telmetec.lang;

import java.util.ArrayList;
import java.util.List;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma lista de expressões, agindo como um agregador de
 * expressões.
 */
public class ExpressionList implements Expression {

	private List<Expression> list = new ArrayList<Expression>();
	private int sourceLine;
	/**
	 * Changed only through setHasBody and false until then, whether or not the list holds any
	 * entries.
	 */
	private boolean hasBody;

	private Expression parent;
	
	public ExpressionList(Expression parent){
		this.parent = parent;
	}

	public void eval(ExecutionContext ctx) {
		for (Expression e : list) {
			e.eval(ctx);
		}
	}

	public void addBodyExpression(Expression e) {
		list.add(e);
	}

	public boolean hasBody() {
		return hasBody;
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	public void setHasBody(boolean hasBody) {
		this.hasBody = hasBody;
	}

	public Expression getParent() {
		return parent;
	}
	
}
