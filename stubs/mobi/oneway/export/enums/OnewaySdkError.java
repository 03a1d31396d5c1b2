// Stand-in for the OneWay ad SDK (not the real library): load errors (the stand-in has none).
package mobi.oneway.export.enums;

public enum OnewaySdkError {
}
