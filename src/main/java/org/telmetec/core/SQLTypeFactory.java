/*
 * Builds the SQLType that runs a given SQL string.
 */
package org.telmetec.core;

public interface SQLTypeFactory{
	SQLType build(String sql);
}
