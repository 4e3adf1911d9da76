package org.apache.sqoop.core.connector.file;

/**
 * The link configuration of a file connector: its servers, given as ';'-lists.
 */
public interface FileServerLink {

  /** Logs in to the server at index (its password through EncryptDecryptUtil). */
  FileServer connect(int index);
}
