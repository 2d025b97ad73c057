package org.telmetec.core;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Node;

public interface SQLType {

    /**
     * Atribui a string sql.
     *
     * @param sql
     */
    void setSql(String sql);

    /**
     * Define o contexto de execução corrente.
     *
     * @param ctx
     */
    void setContext(ExecutionContext ctx);

    /**
     * Injeta os parâmetros na sql.
     *
     * @param params
     * @return
     */
    SQLType setParam(Object... params);

    /**
     * Abre a query montando o cursor de resultados e
     * posiciona no primeiro registro, retornando se há registros.
     * @return
     */
    boolean open(); 
    
    /**
     * Igual a {@link DefaultSQLType#open()} mas 
     * lida com variáveis associadas
     * @return
     */
    SQLType exec();

    /**
     * Column getters return 0, "" or null when there is no current row.
     */
    void close();
    boolean next();
    int integer(String name);
    String string(String name);
    Timestamp date(String name);
    double number(String name);
    Node xml(String name);

    /**
     * Retorna as variáveis associadas
     * a SQL, basta decorar a SQL com o 
     * caractere : ex: :nome
     * @return
     */
    Set<String> extractParams();

    /**
     * Values of the current row keyed by column label.
     */
    Map<String, Object> getFieldValues();
}
