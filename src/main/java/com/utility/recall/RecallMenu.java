/*
 * Declares RecallMenu as a subclass that adds nothing to AncRecallMenu.
 */
package com.utility.recall;

public class RecallMenu extends AncRecallMenu {
}
