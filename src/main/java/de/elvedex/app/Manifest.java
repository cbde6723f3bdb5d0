package de.elvedex.app;

public final class Manifest {
	 /**
	  * Permission name for C2DM messages. It sits in the de.tortador.newsapp namespace, not this
	  * class's package.
	  */
	 public static final class permission {
	  public static final java.lang.String C2D_MESSAGE="de.tortador.newsapp.permission.C2D_MESSAGE";
	 }
}
