package com.galvetix.sipadmin.alias;

import com.galvetix.common.Envrnmt;
import com.galvetix.common.Logging;

/**
 * Alias directory: alias name (in a group) to entity name.
 */
public interface AliasDB
{
	public void init(Envrnmt e, Logging l) throws Exception;

	public void close() throws Exception;

	public AliasRecord lookup(String alias_name) throws Exception;

	public AliasRecord lookup(String group_id, String alias_name) throws Exception;

	public boolean append(AliasRecord alias) throws Exception;

	public boolean remove(AliasRecord alias) throws Exception;

	public int update(AliasRecord alias) throws Exception;

	public int getCount() throws Exception;
}
