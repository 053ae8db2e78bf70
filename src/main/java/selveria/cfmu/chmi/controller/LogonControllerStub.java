/*
 * Lists the callbacks a log-on task makes on its controller: dialogs asking for each kind of
 * credentials, each returning the Credentials entered, the role and domain choice, then the
 * profile, certificate, session and customisation settings, and the three outcome calls for
 * success, failure and cancellation.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.common.iem.UserRole;
import selveria.cfmu.custom.iem.Customisation;

import java.util.List;
import java.util.Map;

/**
 * What the LogonTask calls on the logon controller.
 */
public interface LogonControllerStub extends ControllerStub {

  Credentials showWWWPasswordDialog(String message, String previousUserName, boolean modal);

  Credentials showAcePasscodeDialog(String message, String previousUserName, boolean modal);

  Credentials showAceNextPasscodeDialog(String message, String previousUserName, boolean modal);

  Credentials showAceNewPincodeDialog(String message, boolean modal);

  Credentials showProxyPasswordDialog(String message, String previousUserName, boolean modal);

  /**
   * Receives each role mapped to the domains it may be used in, and returns the RoleDomain the
   * user picks.
   */
  RoleDomain selectRoleAndDomain(Map<UserRole, List<String>> rolesToDomains);

  void setProfile(Profile profile, boolean hasMultipleRoleDomainCombinations);

  void validateCertificates();

  void setKeepAliveSession(boolean keepAlive);

  void setCustomisation(Customisation customisation);

  void loginSucceeded();

  void loginFailed(String message);

  void loginCancelled();
}
