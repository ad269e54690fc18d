package com.galvetix.net.http;

/**
 * Holds no fields or methods. The comment only shows the Cookie header form.
 */
public class HttpCookie {

  /*

   Cookie: $Version="1";
           Customer="WILE_E_COYOTE"; $Path="/acme";
           Part_Number="Rocket_Launcher_0001"; $Path="/acme";
           Shipping="FedEx"; $Path="/acme"
 
  */

}// class HttpCookie
