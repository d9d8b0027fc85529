/*
 * Builds HTTP URLs for the driver photo endpoints from a host, a port and a guid.
 */
package ru.calbeto.taxi.driver.photo;

import ru.calbeto.taxi.driver.ServerConfig;

public class PhotoUrls
{
  public static String photoInspectionUrl(long inspectionId, int snapshotId) {
    // Host, port and guid come from ServerConfig rather than from parameters; the inspection and
    // snapshot ids are formatted as decimal numbers.
    return String.format("http://%s:%s/driverapi/photoinspection_photo?guid=%s&inspection=%d&snapshot=%d", ServerConfig.serverHost, ServerConfig.serverPort, ServerConfig.getInstance().guid, inspectionId, snapshotId);
  }

  public static String photoUrl(String host, String port, String uid)
  {
    // Unlike photoInspectionUrl, the caller supplies the host, port and guid, and all three are
    // inserted as given.
    return String.format("http://%s:%s/driverapi/photo?guid=%s", host, port, uid);
  }

  public static String loadPhotoUrl(String host, String port, String uid)
  {
    return String.format("http://%s:%s/driverapi/load_photo?guid=%s", host, port, uid);
  }
}
