package selveria.cfmu.chmi.example;

import selveria.cfmu.chmi.ChmiAccess;
import selveria.cfmu.chmi.controller.AbstractApplicationController;
import selveria.cfmu.chmi.controller.ApplicationControllerStub;
import selveria.cfmu.chmi.controller.Controller;
import selveria.cfmu.chmi.desktop.RestorableState;
import selveria.cfmu.chmi.desktop.WorkspaceComponentOwner;
import selveria.cfmu.chmi.model.BoundsAndStates;
import selveria.cfmu.chmi.preference.Preference;
import selveria.cfmu.chmi.preference.PreferenceContainer;
import selveria.cfmu.chmi.preference.PreferenceKey;
import selveria.cfmu.chmi.preference.PreferenceService;
import selveria.cfmu.chmi.preference.updater.DenyEditionUpdater;

import java.util.Collections;
import java.util.concurrent.Callable;

/**
 * The library example: the CHMI desktop with one ATFCM application, which opens a flight list once it starts and
 * again for each flight list of a restored workspace. Its preferences are under File > Preferences > ATFCM example.
 */
public class ExampleApplication extends AbstractApplicationController<ApplicationControllerStub> {

  /** The components the example saves with a workspace. */
  public enum Component {
    FLIGHT_LIST
  }

  static final PreferenceKey<Integer> FLIGHTS_AT_START = new PreferenceKey<>("example.flights.at.start", Integer.class);

  static final PreferenceKey<String> AERODROME = new PreferenceKey<>("example.aerodrome", String.class);

  static final PreferenceKey<BoundsAndStates> FLIGHT_LIST_BOUNDS =
      new PreferenceKey<>("example.flight.list.bounds", BoundsAndStates.class);

  /** Adds the application to CHMI, then starts CHMI. */
  public static void main(String[] args) {
    ChmiAccess.addApplication(WorkspaceComponentOwner.ATFCM, new Callable<AbstractApplicationController<?>>() {
      public AbstractApplicationController<?> call() {
        ExampleApplication application = new ExampleApplication();
        application.setControllerStub(application);
        return application;
      }
    });
    ChmiAccess.main(args);
  }

  @Override
  public String getName() {
    return "ATFCM example";
  }

  /** Started after the log-on: the user's preferences are known. */
  @Override
  protected void doSelfStart() {
    registerPreferences();
    open(PreferenceService.getValue(AERODROME), null);
    super.doSelfStart();
  }

  @Override
  public Controller restoreWorkspaceComponent(Enum<?> type, RestorableState parameters, BoundsAndStates boundsAndStates) {
    return open(parameters instanceof FlightListController.State ? ((FlightListController.State) parameters).aerodrome
        : PreferenceService.getValue(AERODROME), boundsAndStates);
  }

  /** Opens a flight list as a child of the application, at the given bounds (null: its last ones). */
  FlightListController open(String aerodrome, BoundsAndStates boundsAndStates) {
    FlightListController flightList = new FlightListController(aerodrome, boundsAndStates);
    flightList.setControllerStub(flightList);
    registerChildController(flightList);
    flightList.start(null);
    return flightList;
  }

  /** The aerodrome preference can only be edited while the flight list loads flights at start. */
  private static void registerPreferences() {
    Preference<Integer> flights = new Preference<>(FLIGHTS_AT_START, 20, "Flights loaded at start",
        "How many flights a new flight list loads (0: none)", true, true, true, true, false);
    Preference<String> aerodrome = new Preference<>(AERODROME, "EBBR", "Aerodrome",
        "The aerodrome of a new flight list", true, true, true, true, false);
    flights.setUpdater(new DenyEditionUpdater<>(0, new Preference<?>[] {aerodrome}));
    PreferenceContainer example = new PreferenceContainer("ATFCM example");
    example.addChild(flights);
    example.addChild(aerodrome);
    example.addChild(new Preference<>(FLIGHT_LIST_BOUNDS, new BoundsAndStates(), "", "", false, false, false, true, false));
    PreferenceContainer chmi = new PreferenceContainer("CHMI");
    chmi.addChild(example);
    PreferenceService.registerPreferences(Collections.singletonList(chmi));
  }
}
