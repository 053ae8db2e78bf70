package selveria.cfmu.chmi.controller;

/**
 * What a task may call on an application controller.
 */
public interface ApplicationControllerStub extends ControllerStub {
}
