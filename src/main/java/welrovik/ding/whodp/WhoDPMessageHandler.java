/*
 * Joins the three handler interfaces into one type covering all ten message kinds.
 */
package welrovik.ding.whodp;

public interface WhoDPMessageHandler 
                extends ToEntityMessageHandler,
                        ToSessionMessageHandler,
                        ToMessageMessageHandler {};
