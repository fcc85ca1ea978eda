package com.dalbelix.s3lib;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Looks up keys and certificates by name (alias).
 */
public interface KeyProvider
{
  PrivateKey getPrivateKey(String alias) throws NoSuchKeyException;

  PublicKey getPublicKey(String alias) throws NoSuchKeyException;

  Certificate getCertificate(String alias) throws NoSuchKeyException;
}
