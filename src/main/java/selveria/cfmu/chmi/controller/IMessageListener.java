/*
 * Callback through which a component asks its parent to raise a prompt at a given level and return
 * the user's choice, or to show a plain message.
 */
package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;

public interface IMessageListener {
  PromptChoices notifyParentOfMessage(MessageLevel messageLevel, String title, String headline, String caption, PromptOptions options);

  void showMessageInParent(String msg);
}
