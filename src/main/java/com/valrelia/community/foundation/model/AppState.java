package com.valrelia.community.foundation.model;

//Holds the application state information.
public class AppState{
    /**
     * A new instance has no recorded search and all edit modes off.
     */
    public String lastSearched  = "";
    public boolean editDocumentGrid = false; //specifies whether edit is enabled on a document grid
    public boolean editClientGrid = false; //Specifies whether the edit is enabled on a client grid
    public boolean editLibrary = false;
}
