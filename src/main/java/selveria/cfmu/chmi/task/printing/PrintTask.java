/*
 * Loads the print service's PDF, pages it into a printer job titled after the service, and prints
 * it once the user confirms the print dialog. Each outcome, including load and printer errors
 * caught here, becomes one ProcedureStatus that is reported to the stub and then mapped to a
 * TaskStatus. Once loaded, the document is closed on every path.
 */
package selveria.cfmu.chmi.task.printing;

import selveria.cfmu.chmi.controller.UIControllerStub;
import selveria.cfmu.chmi.model.ProcedureStatus;
import selveria.cfmu.chmi.model.TaskStatus;
import selveria.cfmu.chmi.model.UsageContext;
import selveria.cfmu.chmi.printing.IPrintService;
import selveria.cfmu.chmi.task.AbstractTask;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.printing.PDFPageable;

/**
 * Prints the PDF file of a print service to a printer chosen in the print dialog (the orientation of each page comes
 * from the PDF), then tells the controller how printing ended: SUCCESS, CANCELLED (dialog cancelled) or FAILURE.
 */
public class PrintTask extends AbstractTask<UIControllerStub> {

  private final IPrintService printService;

  public PrintTask(UsageContext context, IPrintService printService) {
    super(context);
    this.printService = printService;
  }

  @Override
  public String getName() {
    return "Printing";
  }

  @Override
  protected TaskStatus execute(UIControllerStub stub) {
    ProcedureStatus status;
    try {
      // When loading throws, document is never assigned, so the outer catch handles the error and
      // nothing needs closing.
      PDDocument document = Loader.loadPDF(printService.getPdfFile());
      try {
        PrinterJob job = PrinterJob.getPrinterJob();
        job.setJobName(printService.getTitle());
        job.setPageable(new PDFPageable(document));
        // The job has no print service when no printer is available, so the dialog is skipped.
        if (job.getPrintService() == null) {
          setMessage("Printing failed: no printer found");
          status = ProcedureStatus.FAILURE;
        } else if (job.printDialog()) {
          job.print();
          status = ProcedureStatus.SUCCESS;
        } else {
          status = ProcedureStatus.CANCELLED;
        }
      } finally {
        // Runs even when print throws, and the exception still reaches the catches below.
        document.close();
      }
    } catch (IOException e) {
      setMessage("Printing failed: " + e.getMessage());
      status = ProcedureStatus.FAILURE;
    } catch (PrinterException e) {
      setMessage("Printing failed: " + e.getMessage());
      status = ProcedureStatus.FAILURE;
    }
    // Every path above assigns status, so the stub hears about failures and cancels too.
    stub.notifyPrintingStatus(status);
    switch (status) {
      case SUCCESS:
        return TaskStatus.FINISHED_SUCCESS;
      case CANCELLED:
        return TaskStatus.CANCELLED;
      // Covers FAILURE and any other status.
      default:
        return TaskStatus.FINISHED_ERROR;
    }
  }
}
