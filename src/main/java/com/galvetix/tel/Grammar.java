package com.galvetix.tel;

/**
 * A speech recognition grammar, made by TelephoneInterface.createGrammar.
 */
public interface Grammar
{
}
