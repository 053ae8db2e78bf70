package selveria.cfmu.chmi.model;

/**
 * The context in which a task is used, given by the launching controller.
 */
public class UsageContext {

  private final Enum<?> context;

  public UsageContext(Enum<?> context) {
    this.context = context;
  }

  @Override
  public String toString() {
    return String.valueOf(context);
  }
}
