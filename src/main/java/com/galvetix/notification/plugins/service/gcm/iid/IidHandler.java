/*
 * Declares an empty public class with no fields or methods.
 */
package com.galvetix.notification.plugins.service.gcm.iid;

public class IidHandler
{
}
