/*
 * Copies the print service's PDF file unchanged to outputFileName and reports the saved name. An
 * IOException from the copy leaves execute before any message is set.
 */
package selveria.cfmu.chmi.task.printing;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.AbstractTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Saves the PDF file of a print service under the given file name.
 */
public class PrintToPDFTask extends AbstractTask<UIControllerStub> {

  private final IPrintService printService;

  private final String outputFileName;

  public PrintToPDFTask(UsageContext context, IPrintService printService, String outputFileName) {
    super(context);
    this.printService = printService;
    this.outputFileName = outputFileName;
  }

  @Override
  public String getName() {
    return "Saving PDF";
  }

  @Override
  protected TaskStatus execute(UIControllerStub stub) throws IOException {
    // REPLACE_EXISTING overwrites a file already at that name instead of failing. A relative name
    // is resolved against the working directory.
    Files.copy(printService.getPdfFile().toPath(), new File(outputFileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
    // Reached only after the copy succeeded.
    setMessage("Saved " + outputFileName);
    return TaskStatus.FINISHED_SUCCESS;
  }
}
