package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Evaluates to nothing. Any body, source line or parent given to it is discarded, so getParent is
 * always null.
 */
public class CommentExpression implements Expression {

	public void eval(ExecutionContext ctx) {}

	public boolean hasBody() {
		return false;
	}

	public void addBodyExpression(Expression e) {}

	public int getSourceLine() {
		return 0;
	}

	public void setSourceLine(int line) {}

	public Expression getParent() {
		return null;
	}

	


	
}
