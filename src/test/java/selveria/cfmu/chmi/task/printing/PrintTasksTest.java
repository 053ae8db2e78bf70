/*
 * Runs PrintToPDFTask and PrintTask through TaskController on a one-line PDF made by PrintService
 * and checks what each reports. The stub records printing statuses and only the final task status,
 * and run waits up to 10 seconds for that status. The save test compares the written file byte for
 * byte with the service's PDF; the printer test runs only where no default printer exists.
 */
package selveria.cfmu.chmi.task.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.print.PrintService;
import selveria.cfmu.chmi.task.AbstractTask;
import selveria.cfmu.chmi.task.TaskController;

import java.awt.print.PrinterJob;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * PrintToPDFTask and PrintTask on a PDF built by PrintService, run by the TaskController.
 */
public class PrintTasksTest {

  @Rule
  public final TemporaryFolder folder = new TemporaryFolder();

  /** Records the printing status and the end of the task. */
  private static class RecordingStub implements UIControllerStub {
    /**
     * IDLE and RUNNING are not recorded, so index 0 is the first printing status or, if there is
     * none, the final status.
     */
    final List<String> events = new ArrayList<String>();
    final CountDownLatch ended = new CountDownLatch(1);

    public void notifyPrintingStatus(ProcedureStatus status) {
      events.add("printing " + status);
    }

    public void taskStatusChanged(long taskId, TaskStatus status, String message) {
      if (status != TaskStatus.IDLE && status != TaskStatus.RUNNING) {
        events.add(status + " " + message);
        ended.countDown();
      }
    }

    List<String> run(AbstractTask<UIControllerStub> task) throws InterruptedException {
      // Launched from the test thread, not the event thread.
      TaskController.getInstance().launch(task, this);
      assertTrue("task did not end", ended.await(10, TimeUnit.SECONDS));
      return events;
    }
  }

  private static PrintService pdf() {
    // Printed and closed before any task uses it, so its PDF file is complete when the tasks read
    // it.
    PrintService service = new PrintService("-pdf", "Flight List", 0);
    service.print("Traffic of the day");
    service.close();
    return service;
  }

  @Test
  public void printToPdfSavesThePdfUnderTheFileName() throws Exception {
    PrintService service = pdf();
    File output = new File(folder.getRoot(), "list.pdf");
    RecordingStub stub = new RecordingStub();
    stub.run(new PrintToPDFTask(new UsageContext(null), service, output.getPath()));
    // Index 0 is the final status here, so saving sent no printing status; the message is "Saved "
    // followed by the target path.
    assertEquals("FINISHED_SUCCESS Saved " + output.getPath(), stub.events.get(0));
    assertArrayEquals(Files.readAllBytes(service.getPdfFile().toPath()), Files.readAllBytes(output.toPath()));
  }

  @Test
  public void printingWithoutPrinterFailsWithTheReason() throws Exception {
    // Skips the test when a default printer exists.
    Assume.assumeTrue(PrinterJob.getPrinterJob().getPrintService() == null);
    RecordingStub stub = new RecordingStub();
    stub.run(new PrintTask(new UsageContext(null), pdf()));
    // The printing status FAILURE comes before the final status that gives the reason.
    assertEquals("printing FAILURE", stub.events.get(0));
    assertEquals("FINISHED_ERROR Printing failed: no printer found", stub.events.get(1));
  }
}
