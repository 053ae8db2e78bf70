package selveria.cfmu.chmi.example;

import selveria.cfmu.chmi.controller.UIControllerStub;

/**
 * What the flight table's tasks call on their controller (each call runs on the Swing event thread).
 */
public interface FlightTableStub extends UIControllerStub {

  void addFlight(Object[] row);
}
