package selveria.cfmu.chmi.preference;

/**
 * The key of a preference: its id and the class of its value. Keys are equal when their ids are.
 *
 * @param <T> the class of the value
 */
public class PreferenceKey<T> {

  private final String id;

  private final Class<T> preferenceClass;

  public PreferenceKey(String id, Class<T> preferenceClass) {
    this.id = id;
    this.preferenceClass = preferenceClass;
  }

  public String getId() {
    return id;
  }

  public Class<T> getPreferenceClass() {
    return preferenceClass;
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof PreferenceKey) && id.equals(((PreferenceKey<?>) obj).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return id;
  }
}
