package com.bralevio.rc;

/**
 * Interface for all types of panes.
 */
public interface Pane {
    
    /**
     * An object listening for events that affect pane.
     *
     */
    public interface PaneListener {
        
        /**
         * Called when the pane wants to be shown.
         */
        void onPaneShowRequest(Pane pane);
        
        /**
         * Called when the pane wants to be hidden.
         */
        void onPaneHideRequest(Pane pane);
        
        /**
         * Called when pane is shown.
         */
        void onPaneShown(Pane pane);
        
        /**
         * Called when the pane is being hidden.
         */
        void onPaneHiding(Pane pane);
        
        /**
         * Called when the pane is being shown.
         */
        void onPaneShowing(Pane pane);
        
        /**
         * Called when pane is hidden.
         */
        void onPaneHidden(Pane pane);

        /**
         * Called when user requested to switch to another pane
         */
		public abstract void onPaneSwitchRequest(Pane pane,
				NavigationBar.NavOption option);
    }
    
    /**
     * Add an event listener for this pane.
     */
    void addPaneListener(PaneListener listener);
    
    /**
     * Remove a pane event listener.
     */
    void removePaneListener(PaneListener listener);
    
    /**
     * Requests that the pane be shown.
     */
    void showPane();

    /**
     * Called when back button is pressed. Give pane opportunity to handle the event.
     * @return true if event was handled.
     */
    boolean onBackPressed();
}
