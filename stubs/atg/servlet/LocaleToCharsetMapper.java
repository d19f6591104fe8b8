/* Stand-in for the ATG Dynamo application server: not the real product. */
package atg.servlet;

/** Only the type is used: a response holds one. */
public class LocaleToCharsetMapper {
}
