package org.apache.sqoop.core.connector.sftp.configuration;

import org.apache.sqoop.core.connector.file.FileForm;

/**
 * Where an EXPORT writes its files (';'-list, one path per server) and how (see FileForm).
 */
public class ExportFileForm extends FileForm {
}
