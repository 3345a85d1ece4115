/*
 * Holds an update action and an integer level, and converts actions to and from their enum
 * ordinals so they can be stored or passed as plain ints.
 */
package com.lenovo.lps.sus.update;

public class UpdateSettings
{
  public UpdateAction action = UpdateAction.UPDATEACTION_NORMAL;
  public int level = 0;

  /**
   * Maps an ordinal back to an action. Only the two listed constants are recognized, so any other
   * code, such as a negative one, returns null.
   */
  public static UpdateAction fromCode(int code)
  {
    if (code == UpdateAction.UPDATEACTION_NORMAL.ordinal())
      return UpdateAction.UPDATEACTION_NORMAL;
    if (code == UpdateAction.UPDATEACTION_NEWVERPROMPT.ordinal())
      return UpdateAction.UPDATEACTION_NEWVERPROMPT;
    return null;
  }

  public UpdateAction getAction()
  {
    return this.action;
  }

  public int getActionCode()
  {
    // The code is the enum ordinal, so reordering the UpdateAction constants changes the meaning
    // of every stored code.
    return this.action.ordinal();
  }

  public UpdateAction getDefaultAction()
  {
    return UpdateAction.UPDATEACTION_NORMAL;
  }

  public int getLevel()
  {
    return this.level;
  }

  public void setAction(UpdateAction action)
  {
    this.action = action;
  }

  // Unknown codes leave the current action unchanged.
  public void setActionCode(int code)
  {
    if (code == UpdateAction.UPDATEACTION_NORMAL.ordinal())
      this.action = UpdateAction.UPDATEACTION_NORMAL;
    else if (code == UpdateAction.UPDATEACTION_NEWVERPROMPT.ordinal())
      this.action = UpdateAction.UPDATEACTION_NEWVERPROMPT;
  }

  public void setLevel(int level)
  {
    this.level = level;
  }
}
