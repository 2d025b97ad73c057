package org.telmetec.core;

public class SQLUtils {

	/**
	 * Atribui à SQL todos os parâmetros que estão definidos no contexto
	 * e abre a query. Parâmetros não definidos no contexto ficam de fora.
	 * 
	 * @param sql
	 * @param ectx
	 * @return
	 */
	public static boolean sqlOpen(SQLType sql, ExecutionContext ectx) {
		for (String p : sql.extractParams()) {
			if (ectx.variableIsDefined(p)) {
				sql.setParam(p, ectx.getVariable(p));
			}
		}
		return sql.open();
	}
}
