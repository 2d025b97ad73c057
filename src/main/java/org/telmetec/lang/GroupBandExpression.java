/*
 * A named band, such as a group header or footer, that collects body expressions and evaluates
 * them in order. A GroupExpression picks it out by its band name and keeps it apart from its own
 * body.
 */
package org.telmetec.lang;

import java.util.ArrayList;
import java.util.List;

import org.telmetec.core.ExecutionContext;

/**
 * Implementa uma expressão para uma banda de grupo gheader ou gfooter .
 */
public class GroupBandExpression implements Expression {

	private List<Expression> list = new ArrayList<Expression>();
	private int sourceLine;
	private String bandName;
	private Expression parent;
	

	public GroupBandExpression(String bandName, Expression parent) {
		this.bandName = bandName;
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
		// Always true, so the band accepts body expressions.
		return true;
	}

	public int getSourceLine() {
		return sourceLine;
	}

	public void setSourceLine(int line) {
		this.sourceLine = line;
	}

	public String getBandName() {
		return bandName;
	}

	public Expression getParent() {
		return parent;
	}
	
}
