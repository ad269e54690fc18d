package com.galvetix.pager.protocols.tap;

/*
* Pager Agent for TAP
*   includes Interface class between TAP Agent & Pager Manager
*/

/**
* Interface class between Pager Agent & Pager Manager.
*/
public interface TapTask
{
}
