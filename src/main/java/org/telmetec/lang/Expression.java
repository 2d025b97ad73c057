package org.telmetec.lang;

import org.telmetec.core.ExecutionContext;

/**
 * Uma expressão.
 * @see ExpressionList
 */
public interface Expression {

	/**
	 * Avalia a expressão de acordo com o contexto.
	 * @param ctx Contexto de execução.
	 */
	void eval(ExecutionContext ctx);

	/**
	 * Indica se a expressão possui expressões internas.
	 */
	boolean hasBody();

	/**
	 * Adiciona uma expressão interna. 
	 */
	void addBodyExpression(Expression e);

	/**
	 * Obtém a linha da expressão (para fins de depuração).
	 */
	int getSourceLine();

	/**
	 * @see Expression#getSourceLine()
	 */
	void setSourceLine(int line);

	/**
	 * Obtém uma referência para a expressão pai.
	 * Retorna <code>null</code> somente para o nó raiz.
	 */
	Expression getParent();

}
