/*
 * Runs one SQL query with named parameters over a connection it does not own and exposes the
 * current row to scripts. setSql rewrites each :name placeholder to a JDBC question mark and
 * records the names. setParam stores values by name, and open prepares the statement, binds the
 * values in placeholder order, executes it and moves to the first row. next advances the cursor,
 * and the typed accessors read the current row, returning defaults once hasLines shows there is
 * none. exec first fills the parameters from the script context through SQLUtils.
 */
package org.telmetec.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Implementa um executor de SQLs provindo de uma {@link SQLTypeFactory}
 * que é especializada em SQLs.
 *
 */
public class DefaultSQLType implements SQLType {

    /**
     * Marks a parameter to be bound as SQL NULL with an explicit JDBC type, because injectParams
     * sends it through setNull. toString yields "null" so it prints as a null value.
     */
    public static class NullParameter {

        private int jdbcSqlType;

        public static final NullParameter NUMBER = new NullParameter(Types.NUMERIC);
        public static final NullParameter DATE = new NullParameter(Types.DATE);
        public static final NullParameter TEXT = new NullParameter(Types.VARCHAR);

        public NullParameter(int jdbcSqlType) {
            this.jdbcSqlType = jdbcSqlType;
        }

        public int getJdbcSqlType() {
            return jdbcSqlType;
        }

        @Override
        public String toString() {
            return "null";
        }
    }

    private ResultSet rset;
    private PreparedStatement pstm;
    private Connection c;
    /**
     * Distinct placeholder names, returned by extractParams so each name is looked up only once.
     */
    private Set<String> paramNames = new HashSet<String>();
    /**
     * One entry per placeholder occurrence, in query order. For example, "a = :id or b = :id"
     * gives [id, id], and both question marks receive the value stored for id.
     */
    private List<String> pIndex = new ArrayList<String>();
    private Map<String, Object> paramValues = new HashMap<String, Object>();
    private String sql;
    /**
     * True only while the cursor is on a row. The accessors check it so they return defaults
     * instead of reading past the end.
     */
    private boolean hasLines;
    private ExecutionContext ectx;

    public DefaultSQLType(Connection c) {
        this.c = c;
    }

    @Override
    public void setSql(String sql) {
        this.sql = processParams(sql);
    }

    private String processParams(String sql) {
        Pattern p = Pattern.compile(
                ":(\\w+)",
                Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL
        );

        StringBuilder buf = new StringBuilder(sql);
        Matcher m = p.matcher(buf);

        // Each replacement shortens the buffer, so the matcher is reset and scans again from the
        // start. The colon just consumed is gone, so the next find reaches the following
        // placeholder. For example, "where c = :cod_cli" becomes "where c = ?" with cod_cli
        // recorded.
        while (m.find()) {
            String name = m.group(1).trim();
            buf.replace(m.start(), m.end(), "?");
            pIndex.add(name);
            paramNames.add(name);
            m.reset(buf);
        }
        return buf.toString();
    }

    @Override
    public SQLType setParam(Object... params) {
        try {
            // Arguments are alternating name and value pairs. An odd count, or a name that is not
            // a String, ends up wrapped in an IllegalStateException. A repeated name keeps its
            // last value.
            if (params.length % 2 > 0) {
                throw new IllegalStateException(
                        "setParam() a quantidade de argumentos deve ser par."
                );
            }
            for (int i = 0; i < params.length; i += 2) {
                paramValues.put((String) params[i], params[i + 1]);
            }
            return this;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean open() {
        try {
            // Closing first releases any statement from an earlier open, so the same object can be
            // reopened with new parameter values.
            close();
            pstm = c.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            injectParams();
            rset = pstm.executeQuery();
            hasLines = rset.next();
            return hasLines;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binds values in placeholder order, starting at JDBC index 1. Numbers bind as BigDecimal, so
     * 2.75 keeps its fraction; unset names bind as setObject(null).
     */
    private void injectParams() throws SQLException {
        int i = 1;
        for (String name : pIndex) {
            Object o = paramValues.get(name);
            if (o instanceof Number) {
                pstm.setBigDecimal(i++, new BigDecimal(o.toString()));
            } else if (o instanceof NullParameter) {
                pstm.setNull(i++, ((NullParameter) o).getJdbcSqlType());
            } else {
                pstm.setObject(i++, o);
            }
        }
    }

    @Override
    public void close() {
        try {
            if (pstm != null) {
                pstm.close();
                pstm = null;
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean next() {
        // Requires a prior open. Until then rset is null, and the resulting failure is rethrown
        // wrapped.
        try {
            hasLines = rset.next();
            return hasLines;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int integer(String name) {
        try {
            // With no current row, integer returns 0, string returns "", date returns null and
            // number returns 0, without reading the cursor.
            return hasLines ? rset.getInt(name) : 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String string(String name) {
        try {
            return hasLines ? rset.getString(name) : "";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Timestamp date(String name) {
        try {
            return hasLines ? rset.getTimestamp(name) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public double number(String name) {
        try {
            return hasLines ? rset.getDouble(name) : 0;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Set<String> extractParams() {
        return paramNames;
    }

    @Override
    public SQLType exec() {
        // Needs setContext to have been called first, because SQLUtils looks up each placeholder
        // name in that context.
        SQLUtils.sqlOpen(this, ectx);
        return this;
    }

    @Override
    public void setContext(ExecutionContext ctx) {
        ectx = ctx;
    }

    @Override
    public Node xml(String name) {
        if (hasLines) {
            try {
                Clob data = rset.getClob(name);
                // A NULL column, an empty CLOB or no current row all yield null instead of a
                // document.
                if (data == null) {
                    return null;
                }
                if (data.length() <= 0) {
                    return null;
                }

                // The features are set before newDocumentBuilder so that the builder created from
                // this factory picks them up.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // não resolve entidades externas
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Reader in = data.getCharacterStream();
                Document doc = builder.parse(new InputSource(in));
                try {
                    in.close();
                } catch (IOException ignored) {
                }
                return doc;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }

    @Override
    public Map<String, Object> getFieldValues() {
        try {
            // Reads the current row without consulting hasLines, so it is meant to be called only
            // while the cursor is on a row. Each column label maps to a Java value chosen by the
            // column's JDBC type, and when two columns share a label the later one wins.
            ResultSetMetaData rsmd = rset.getMetaData();
            Map<String, Object> result = new HashMap<String, Object>();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                String name = rsmd.getColumnLabel(i);
                int type = rsmd.getColumnType(i);

                switch (type) {
                    case Types.VARCHAR:
                    case Types.CHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGNVARCHAR:
                    case Types.LONGVARCHAR:
                        result.put(name, rset.getString(i));
                        break;
                    case Types.SMALLINT:
                    case Types.INTEGER:
                    case Types.TINYINT:
                        result.put(name, rset.getInt(i));
                        break;
                    // Exact numeric types come back as double here, so a NUMERIC 2.5 is stored as
                    // a Double 2.5, not a BigDecimal.
                    case Types.NUMERIC:
                    case Types.DECIMAL:
                    case Types.FLOAT:
                    case Types.DOUBLE:
                    case Types.REAL:
                        result.put(name, rset.getDouble(i));
                        break;
                    case Types.DATE:
                    case Types.TIMESTAMP:
                        result.put(name, rset.getTimestamp(i));
                        break;
                    case Types.CLOB:
                        result.put(name, readCLob(rset.getClob(i)));
                        break;
                    default:
                        result.put(name, rset.getObject(i));
                }
            }
            return result;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String readCLob(Clob clob) throws SQLException, IOException {
        StringBuilder buf = new StringBuilder();
        BufferedReader br = new BufferedReader(clob.getCharacterStream());
        // Copies the character stream in 512-char chunks, appending only the count actually read
        // so the last partial chunk adds no stale characters.
        char[] cb = new char[512];
        int readen = 0;
        while ((readen = br.read(cb)) > -1) {
            buf.append(cb, 0, readen);
        }
        return buf.toString();
    }
}
