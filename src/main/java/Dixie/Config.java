/*
 * Holds plain configuration strings; Forwarder reads the gateway server and the comma-separated
 * served domains.
 */
package Dixie;

/*Configuration values*/
class Config {
  public String homepageString, versionString;
  public String OutgoingServer, ServedDomains;
}
