public class ResourceBuilder { public static void main(String[] a) {} }
