// Stand-in for the native PAK core's licence type, which the SDK implements (see PakCore).
package dorsafen.cpak.api;

public interface IPakCoreLicense {
}
