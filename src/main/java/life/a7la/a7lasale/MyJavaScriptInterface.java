/*
 * Holds one showHTML method whose body ignores its argument.
 */
package life.a7la.a7lasale;

class MyJavaScriptInterface {
    public void showHTML(String html) {
    }
}
