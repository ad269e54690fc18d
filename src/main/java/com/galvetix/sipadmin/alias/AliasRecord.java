package com.galvetix.sipadmin.alias;

/**
 * One alias: the name dialled, its group (domain) and the entity it stands for.
 */
public class AliasRecord
{
	public String alias_name = "";
	public String group_id = "";
	public String entity_name = "";
}
