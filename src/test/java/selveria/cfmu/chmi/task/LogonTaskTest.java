package selveria.cfmu.chmi.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.access.Profile;
import selveria.cfmu.chmi.controller.LogonControllerStub;
import selveria.cfmu.chmi.model.Credentials;
import selveria.cfmu.chmi.model.RoleDomain;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.cua.logon.SignInService;
import selveria.cfmu.cua.logon.SignInService.Answer;
import selveria.cfmu.custom.iem.Customisation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * LogonTask against the CUA sign-in stand-in and its sample accounts file, through a log-on controller stub that
 * answers the dialogs from a script and records the calls. (LogonControllerImpl itself ends the JVM on a failed or
 * cancelled log-on: ChmiController.doSelfShutdown calls System.exit.)
 */
public class LogonTaskTest {

  /** Answers the dialogs from a script and records the calls, as "method arguments". */
  private static class ScriptedStub implements InvocationHandler {
    final LinkedList<Credentials> answers = new LinkedList<Credentials>();
    RoleDomain roleDomain;
    final List<String> calls = new ArrayList<String>();
    final CountDownLatch ended = new CountDownLatch(1);

    ScriptedStub answer(String first, String second) {
      answers.add(first == null ? null : new Credentials(first, second));
      return this;
    }

    public Object invoke(Object proxy, Method method, Object[] args) {
      if (method.getName().equals("taskStatusChanged")) {
        if (args[1] != TaskStatus.IDLE && args[1] != TaskStatus.RUNNING) {
          ended.countDown();
        }
        return null;
      }
      StringBuilder call = new StringBuilder(method.getName());
      for (Object arg : args == null ? new Object[0] : args) {
        call.append(' ').append(arg instanceof Profile ? ((Profile) arg).getUserName() + " "
            + ((Profile) arg).getRole() + " " + ((Profile) arg).getDomain()
            : arg instanceof Customisation ? ((Customisation) arg).getFullName() : arg);
      }
      calls.add(call.toString());
      return method.getReturnType() == Credentials.class ? answers.poll()
          : method.getReturnType() == RoleDomain.class ? roleDomain : null;
    }

    List<String> logOn() throws InterruptedException {
      LogonControllerStub stub = (LogonControllerStub) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[] {LogonControllerStub.class}, this);
      TaskController.getInstance().launch(new LogonTask(new UsageContext(null)), stub);
      assertTrue("log-on did not end", ended.await(10, TimeUnit.SECONDS));
      return calls;
    }
  }

  private static final String REJECTED = Answer.REJECTED.getReason();

  private static final String FIRST_PASSWORD = "showWWWPasswordDialog null null true";

  private static final String PASSWORD_AGAIN = "showWWWPasswordDialog " + REJECTED + " alice true";

  @Before
  public void useSampleAccounts() {
    System.setProperty(SignInService.ACCOUNTS_PROPERTY, "stubs/cua-accounts.properties");
    System.clearProperty(SignInService.SESSION_PROPERTY);
    System.clearProperty("chmi.logon.method");
  }

  @Test
  public void acceptedPasswordWithOneRoleAndDomainLogsOn() throws Exception {
    assertEquals(Arrays.asList(FIRST_PASSWORD, "setKeepAliveSession false", "setProfile alice FMP LFFF false",
        "validateCertificates", "setCustomisation Alice Martin", "loginSucceeded"),
        new ScriptedStub().answer("alice", "alice1").logOn());
  }

  @Test
  public void rejectedPasswordIsAskedAgainWithTheUserNameKept() throws Exception {
    List<String> calls = new ScriptedStub().answer("alice", "wrong").answer("alice", "alice1").logOn();
    assertEquals(Arrays.asList(FIRST_PASSWORD, PASSWORD_AGAIN), calls.subList(0, 2));
    assertEquals("loginSucceeded", calls.get(calls.size() - 1));
  }

  @Test
  public void threeRejectionsOrAnUnknownUserFail() throws Exception {
    assertEquals(Arrays.asList(FIRST_PASSWORD, PASSWORD_AGAIN, PASSWORD_AGAIN,
        "loginFailed " + REJECTED + " (3 tries)"),
        new ScriptedStub().answer("alice", "a").answer("alice", "b").answer("alice", "c").logOn());
    assertEquals(Arrays.asList(FIRST_PASSWORD, "loginFailed Unknown user zoe"),
        new ScriptedStub().answer("zoe", "zoe").logOn());
  }

  @Test
  public void closingTheDialogOrTheRoleChoiceCancels() throws Exception {
    assertEquals(Arrays.asList(FIRST_PASSWORD, "loginCancelled"), new ScriptedStub().answer(null, null).logOn());
    List<String> calls = new ScriptedStub().answer("bob", "bob2").logOn();
    assertEquals("loginCancelled", calls.get(calls.size() - 1));
  }

  @Test
  public void securIdLogOnAsksTheNextPasscode() throws Exception {
    System.setProperty("chmi.logon.method", "securid");
    List<String> calls = new ScriptedStub().answer("carol", "123456").answer("carol", "654321").logOn();
    assertEquals(Arrays.asList("showAcePasscodeDialog null null true",
        "showAceNextPasscodeDialog " + Answer.NEXT_PASSCODE.getReason() + " carol true",
        "setKeepAliveSession false", "setProfile carol FMP EBBU false"), calls.subList(0, 4));
  }

  @Test
  public void newPinIsAskedAgainWhileTheTwoFieldsDiffer() throws Exception {
    System.setProperty("chmi.logon.method", "securid");
    List<String> calls = new ScriptedStub().answer("dave", "111111").answer("1234", "9999").answer("1234", "1234")
        .logOn();
    assertEquals(Arrays.asList("showAcePasscodeDialog null null true",
        "showAceNewPincodeDialog " + Answer.NEW_PIN.getReason() + " true",
        "showAceNewPincodeDialog The two PIN codes differ: enter the new PIN code twice true",
        "setKeepAliveSession false"), calls.subList(0, 4));
    assertEquals("loginSucceeded", calls.get(calls.size() - 1));
  }

  @Test
  public void severalRoleDomainPairsAreChosenByTheUser() throws Exception {
    ScriptedStub stub = new ScriptedStub().answer("bob", "bob2");
    stub.roleDomain = new RoleDomain("AO", "EGLL");
    assertEquals(Arrays.asList(FIRST_PASSWORD, "selectRoleAndDomain {FMP=[LFFF, EDUU], AO=[EGLL]}",
        "setKeepAliveSession false", "setProfile bob AO EGLL true"), stub.logOn().subList(0, 4));
  }

  @Test
  public void aSessionKeptAliveIsReusedWithoutCredentials() throws Exception {
    ScriptedStub first = new ScriptedStub().answer("erin", "erin5");
    first.roleDomain = new RoleDomain("FMD", "EBBU");
    assertEquals("setKeepAliveSession true", first.logOn().get(2));
    ScriptedStub second = new ScriptedStub();
    second.roleDomain = new RoleDomain("FMP", "EDUU");
    assertEquals(Arrays.asList("selectRoleAndDomain {FMD=[EBBU], FMP=[LFFF, EDUU]}", "setKeepAliveSession true",
        "setProfile erin FMP EDUU true"), second.logOn().subList(0, 3));
  }
}
