/*
 * Parses an address prefix of the form "address/length" and keeps the network part with the host
 * bits zeroed, so that addresses can be tested against it. Any IPv4 prefix is treated as one
 * catch-all for IPv4: it stores a fixed template and matches every IPv4 address whatever its
 * length. PolicyTable uses isMatched, getLength and equals to find records and to replace them.
 */
package com.galvetix.net.ipv6;

import com.galvetix.net.AddressCommon;

import java.net.Inet4Address;
import java.net.InetAddress;

public class AddrPrefix {

  private byte[] arry = null;
  private int lenPrefix = 0;

  /**
   * Template with 0xFF at bytes 10 and 11 and zeros elsewhere. It is used as the stored bytes for
   * every IPv4 prefix and is never masked.
   */
  private final byte[] arryIPv4 = { 0,0,0,0, 0,0,0,0,
                                    0,0,-1,-1, 0,0,0,0 };

  private boolean bIPv4=false;

  public AddrPrefix(String strPrefix) throws Exception {

    // Without a '/' the constructor throws. A non-numeric length fails in Integer.parseInt
    // instead.
    int slashPos = strPrefix.indexOf('/');
    if( slashPos < 0 ) {

      throw new Exception("Invalid prefix strng");

    }

    lenPrefix = Integer.parseInt(strPrefix.substring(slashPos+1));
    // Splits the bit length into whole bytes and leftover bits, so /20 gives fullBytes 2 and
    // restBits 4.
    int fullBytes = lenPrefix >> 3;
    int restBits = lenPrefix & 7;
    InetAddress iaPrefix =
      AddressCommon.getByName(strPrefix.substring(0,slashPos));

    if( iaPrefix instanceof Inet4Address ) {

      bIPv4 = true;
      arry = arryIPv4;

    } else {

      arry = iaPrefix.getAddress();

      byte restByte = (byte) 0;
      if( restBits != 0 ) {

        // The partial byte is saved before the loop below zeroes it, so its leading bits can be
        // restored afterwards.
        restByte = arry[fullBytes];

      }

      int len = arry.length;
      for( int i=fullBytes ; i<len ; i++ ) {

        arry[i] = (byte) 0;

      }

      if( restBits != 0 ) {

        // keep only the leading restBits bits of the partial byte
        int salt = (1 << restBits) - 1;
        byte mask2 = (byte) salt;
        // The byte mask is promoted to int before the shift. For /20 with byte 2 equal to 0xAB:
        // salt is 15, the mask becomes 0xF0, and the stored byte is 0xA0.
        arry[fullBytes] = (byte) (restByte & mask2<<(8-restBits));

      }

    }//if

  }//AddrPrefix

  public InetAddress getNetworkAddress() throws Exception {

    return InetAddress.getByAddress(arry);

  }//getNetworkAddress

  public int getLength() {

    return lenPrefix;

  }//getLength

  public String toString() {

    if( lenPrefix == 0 ) return "::/0";

    int bytes = lenPrefix >> 3;
    if( (lenPrefix & 7) != 0 ) {

      bytes++;

    }

    // Rounds the byte count up to an even number so that only whole 16-bit groups are printed. /20
    // covers 3 bytes, which becomes 4 bytes, or two groups.
    if( (bytes&0x01) == 0x01 ) {

      bytes++;

    }

    StringBuilder strbufPrefix = new StringBuilder();
    for( int i=0 ; i<bytes ; i++ ) {

      if( (i&0x01) == 0 ) {

        if( (arry[i] & 0xFF) != 0 ) {

          strbufPrefix.append(Integer.toHexString(arry[i] & 0xFF));

        }

      } else {

        // The second byte of a group gets a '0' pad only when the first byte was printed. For
        // 2002::/16 the second byte 0x02 follows 0x20, which gives "2002".
        if( (arry[i] & 0xFF) > 0x000F ) {

          strbufPrefix.append(Integer.toHexString(arry[i] & 0xFF));

        } else {

          if( (arry[i-1] & 0xFF) != 0 ) {

            strbufPrefix.append('0');

          }

          strbufPrefix.append(Integer.toHexString(arry[i] & 0xFF));

        }

        if( i < 15 ) {

          strbufPrefix.append(':');

        }

      }

    }//for

    // For lengths up to 112 the extra colon makes "::" stand for the groups left unprinted.
    if( lenPrefix <= 112 ) strbufPrefix.append(':');

    strbufPrefix.append('/');
    strbufPrefix.append(lenPrefix);

    return strbufPrefix.toString();

  }//toString

  public boolean isMatched(InetAddress ia) {

    if( bIPv4 && ia instanceof Inet4Address ) {

      return true;

    }

    byte [] arryAddress = ia.getAddress();

    int fullBytes = lenPrefix >> 3;
    int restBits = lenPrefix & 7;

    // An address shorter than the prefix needs cannot match. A 4-byte IPv4 address tested against
    // ::/96 returns false, but against ::/0 it reaches the checks below with zero bytes to compare
    // and returns true.
    if( arryAddress.length < fullBytes + (restBits != 0 ? 1 : 0) ) {

      return false;

    }

    for( int i=0 ; i<fullBytes ; i++ ) {

      if( arry[i] != arryAddress[i] ) {

        return false;

      }

    }//for

    if( restBits == 0 ) {

      return true;

    }

    int salt = (1 << restBits) - 1;
    byte mask2 = (byte) salt;
    byte mask = (byte) (mask2 << 8-restBits);

    // The stored partial byte was already masked in the constructor, so only the address byte
    // needs masking here.
    if( arry[fullBytes] == (byte) (arryAddress[fullBytes] & mask) ) {

      return true;

    }

    return false;

  }//isMatched

  /**
   * This is an overload taking AddrPrefix, not an override of equals(Object). It compares the
   * lengths and then only the bytes that the prefix covers.
   */
  public boolean equals(AddrPrefix compared) {

    if( lenPrefix != compared.lenPrefix ) {

      return false;

    }

    int bytes = lenPrefix >> 3;
    if( (lenPrefix & 7) != 0 ) bytes++;

    for( int i=0 ; i<bytes ; i++ ) {

      if( arry[i] != compared.arry[i] ) {

        return false;

      }

    }//for

    return true;

  }//equals

}// class AddrPrefix
