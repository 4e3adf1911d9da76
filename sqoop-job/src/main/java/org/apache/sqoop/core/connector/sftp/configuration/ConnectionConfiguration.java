package org.apache.sqoop.core.connector.sftp.configuration;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.huawei.sqoop.wcc.EncryptDecryptUtil;
import org.apache.commons.lang.StringUtils;
import org.apache.sqoop.core.connector.file.FileServer;
import org.apache.sqoop.core.connector.file.FileServerLink;
import org.apache.sqoop.core.connector.sftp.SftpFileServer;

/**
 * The link configuration of the SFTP connector, with the metadata call of the admin UI
 * (LinkMetaRequestHandler calls getSample for op getSampleByPath).
 */
public class ConnectionConfiguration implements FileServerLink {

  public ConnectionForm connection = new ConnectionForm();

  /** The first lines of the file that request key "path" names (see FileServer.sample). */
  public List<String> getSample(Map<String, String> request) throws IOException {
    return FileServer.sample(this, request);
  }

  @Override
  public FileServer connect(int index) {
    String[] passwords = StringUtils.split(EncryptDecryptUtil.decrypt(connection.sftpPassword), ";");
    return new SftpFileServer(StringUtils.split(connection.sftpServerIp, ";")[index],
        Integer.parseInt(StringUtils.split(connection.sftpServerPort, ";")[index].trim()),
        StringUtils.split(connection.sftpUser, ";")[index], passwords[index]);
  }
}
