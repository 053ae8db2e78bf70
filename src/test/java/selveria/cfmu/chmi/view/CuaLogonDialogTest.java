/*
 * Opens the log-on dialog on a pool thread, fills it in through the shared logOn helper, and
 * checks that the returned credentials hold the user name and secret as entered.
 */
package selveria.cfmu.chmi.view;

import static org.junit.Assert.assertEquals;
import static selveria.cfmu.chmi.ChmiTestHelper.logOn;

import selveria.cfmu.chmi.model.Credentials;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CuaLogonDialogTest {

  @Test
  public void aModelessDialogGivesWhatTheUserEntered() throws Exception {
    // Run off the test thread because the call returns only once the user has answered; get waits
    // at most 20 seconds.
    CompletableFuture<Credentials> shown = CompletableFuture.supplyAsync(
        () -> CuaLogonDialog.showWWWPasswordDialog(null, "alice", null, false));
    logOn("alice", "alice1");
    Credentials credentials = shown.get(20, TimeUnit.SECONDS);
    assertEquals("alice alice1", credentials.getUserName() + " " + credentials.getSecret());
  }
}
