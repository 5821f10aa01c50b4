/*
 * Wraps one mutable BufferedImage, which starts as a 100 by 100 ARGB image, and exposes it to
 * scripts through fifteen native commands. Some commands replace the image (new_image, open,
 * resize, rotate, screen grab), some pass it to ImageEffects, some read it (size, pixel, base64)
 * and some write it (set_pixel, save). Every command works on the same shared image field, so call
 * order matters: a load or resize changes what later pixel reads and saves see. Commands that
 * change the image return parent, the object they were called on, instead of a status value, while
 * failures in open, save and base64_encode return false.
 */
package solnotra.zpe.objects;

import solnotra.HelperFunctions;
import solnotra.ImageEffects;
import solnotra.generic.BinarySearchTree;
import solnotra.zpe.core.ZPECore;
import solnotra.zpe.core.ZPEHelperFunctions;
import solnotra.zpe.core.ZPEObject;
import solnotra.zpe.core.ZPERuntimeEnvironment;
import solnotra.zpe.core.ZPEStructure;
import solnotra.zpe.exceptions.IncorrectDataTypeException;
import solnotra.zpe.exceptions.ZPERuntimeException;
import solnotra.zpe.interfaces.ZPEObjectNativeMethod;
import solnotra.zpe.interfaces.ZPEPropertyWrapper;
import solnotra.zpe.interfaces.ZPEType;
import solnotra.zpe.types.ZPEBoolean;
import solnotra.zpe.types.ZPEList;
import solnotra.zpe.types.ZPEMap;
import solnotra.zpe.types.ZPENumber;
import solnotra.zpe.types.ZPEString;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * The Class ImageObject. The ZPE Native implementation of the <strong>ImageObject</strong> Class.
 */
public class ImageObject extends ZPEStructure {
  
  private static final long serialVersionUID = -3166986266726386568L;
  /**
   * The image.
   */
  BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
  
  /**
   * Instantiates a new image object.
   *
   * @param runtime         the runtime
   * @param propertyWrapper the wrapper
   * @throws ZPERuntimeException on a runtime error.
   */
  public ImageObject(ZPERuntimeEnvironment runtime, ZPEPropertyWrapper propertyWrapper) throws ZPERuntimeException {
    // All fifteen commands are inner classes, so each one reads and writes this instance's image
    // field directly.
    super(runtime, propertyWrapper, "ImageObject");
    addNativeMethod("new_image", new new_image_Command());
    addNativeMethod("open", new open_Command());
    addNativeMethod("save", new save_Command());
    addNativeMethod("transform_greyscale", new transform_greyscale_Command());
    addNativeMethod("transform_sepia", new transform_sepia_Command());
    addNativeMethod("transform_invert_color", new transform_invert_color_Command());
    addNativeMethod("transform_resize", new transform_resize_Command());
    addNativeMethod("transform_rotate", new transform_rotate_Command());
    addNativeMethod("get_width", new get_width_Command());
    addNativeMethod("get_height", new get_height_Command());
    addNativeMethod("get_pixel", new get_pixel_Command());
    addNativeMethod("set_pixel", new set_pixel_Command());
    addNativeMethod("base64_encode", new base64_encode_Command());
    addNativeMethod("darken", new darken_Command());
    addNativeMethod("from_screen_grab", new from_screen_grab_Command());
  }
  
  /**
   * The Class new_image_Command.
   */
  class new_image_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{"width", "height"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // Both values are parsed from their text form, so a number or a numeric string can be
      // passed.
      int width = HelperFunctions.stringToInteger(parameters.get("width").toString());
      int height = HelperFunctions.stringToInteger(parameters.get("height").toString());
      
      // Replaces the current image, and the new ARGB image starts with every pixel at zero, which
      // is transparent black.
      image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "new_image";
    }
  }
  
  /**
   * The Class open_Command.
   */
  class open_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{"filename"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws ZPERuntimeException {
      BufferedImage img;
      try {
        // Any exception while reading, for example a missing file, is reported as a warning and
        // returns false.
        img = ImageIO.read(new File(parameters.get("filename").toString()));
      } catch (Exception e) {
        ZPECore.printWarning("File " + parameters.get("filename").toString() + " not found.");
        return new ZPEBoolean(false);
      }
      
      // ImageIO.read returns null when no installed reader recognises the file's format, and this
      // case also returns false.
      if (img == null) {
        return new ZPEBoolean(false);
      }
      // The field is only replaced after a successful decode, so a failed open leaves the previous
      // image untouched.
      image = img;
      
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      // Needs permission level 4, like the other commands that touch files or the screen, while
      // the in-memory commands need 0.
      return 4;
    }
    
    @Override
    public String getName() {
      return "open";
    }
  }
  
  /**
   * The Class save_Command.
   */
  class save_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{"path"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"string"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      try {
        String path = parameters.get("path").toString();
        BufferedImage bi = image;
        File outputfile = new File(path);
        // The format comes from the path's ending and is matched case-sensitively. out.png is
        // written as png, but out.PNG and out.bmp fall through to jpg.
        String type = "jpg";
        if (path.endsWith(".png")) {
          type = "png";
        } else if (path.endsWith(".gif")) {
          type = "gif";
        } else if (bi.getColorModel().hasAlpha()) {
          // The JPEG writer takes no alpha channel, so the image is drawn onto an opaque copy.
          bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
          bi.createGraphics().drawImage(image, 0, 0, null);
        }
        // ImageIO.write returns false when no writer exists for the chosen format, and that result
        // is passed straight back to the script.
        if (ImageIO.write(bi, type, outputfile)) {
          return new ZPEBoolean(true);
        } else {
          return new ZPEBoolean(false);
        }
      } catch (Exception e) {
        return new ZPEBoolean(false);
      }
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 4;
    }
    
    @Override
    public String getName() {
      return "save";
    }
  }
  
  /**
   * The Class transform_greyscale_Command.
   */
  class transform_greyscale_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // The result is not assigned back, so this effect, like sepia, invert and darken, must work
      // on the existing image object.
      ImageEffects.generateGreyscaleImage(image);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "transform_greyscale";
    }
  }
  
  /**
   * The Class transform_sepia_Command.
   */
  class transform_sepia_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      ImageEffects.generateSepiaImage(image);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "transform_sepia";
    }
  }
  
  /**
   * The Class transform_invert_color_Command.
   */
  class transform_invert_color_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      ImageEffects.invertImageColour(image);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "transform_invert_color";
    }
  }
  
  /**
   * The Class transform_resize_Command.
   */
  class transform_resize_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{"width", "height"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // The values are parsed as doubles and then cast, which truncates toward zero, so a width of
      // 120.7 becomes 120.
      int w = (int) HelperFunctions.stringToDouble(parameters.get("width").toString());
      int h = (int) HelperFunctions.stringToDouble(parameters.get("height").toString());
      // Resizing produces a new image object that replaces the field.
      image = ImageEffects.resizeImage(image, w, h);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "transform_resize";
    }
  }
  
  /**
   * The Class transform_rotate_Command.
   */
  class transform_rotate_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{"degrees"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"number"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // Fractional degrees are truncated, so 45.9 rotates by 45, and the rotated image replaces
      // the field.
      int degrees = (int) HelperFunctions.stringToDouble(parameters.get("degrees").toString());
      image = ImageEffects.rotateImage(image, degrees);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "transform_rotate";
    }
  }
  
  /**
   * The Class get_width_Command.
   */
  class get_width_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // Reports the current image's width, so it reflects any earlier resize, rotate or load.
      return new ZPENumber(image.getWidth());
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "get_width";
    }
  }
  
  /**
   * The Class get_height_Command.
   */
  class get_height_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      return new ZPENumber(image.getHeight());
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "get_height";
    }
  }
  
  /**
   * The Class get_pixel_Command.
   */
  class get_pixel_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{"x_coordinate", "y_coordinate", "associative"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number", "boolean"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      
      int x = HelperFunctions.stringToInteger(parameters.get("x_coordinate").toString());
      int y = HelperFunctions.stringToInteger(parameters.get("y_coordinate").toString());
      
      // getRGB returns the pixel as one packed ARGB int, and Color(rgb, true) keeps its alpha byte
      // instead of forcing it opaque.
      int rgb = image.getRGB(x, y);
      Color c = new Color(rgb, true);
      // A map with red, green, blue and alpha keys is returned only when associative is given and
      // true. Otherwise the result is a list in the order red, green, blue, alpha, each value from
      // 0 to 255.
      if (parameters.containsKey("associative") && ZPEHelperFunctions.ToBoolean(parameters.get("associative"))) {
        ZPEMap pixelMap = new ZPEMap();
        pixelMap.put(new ZPEString("red"), new ZPENumber(c.getRed()));
        pixelMap.put(new ZPEString("green"), new ZPENumber(c.getGreen()));
        pixelMap.put(new ZPEString("blue"), new ZPENumber(c.getBlue()));
        pixelMap.put(new ZPEString("alpha"), new ZPENumber(c.getAlpha()));
        return pixelMap;
      } else {
        ZPEList pixelList = new ZPEList();
        pixelList.add(new ZPENumber(c.getRed()));
        pixelList.add(new ZPENumber(c.getGreen()));
        pixelList.add(new ZPENumber(c.getBlue()));
        pixelList.add(new ZPENumber(c.getAlpha()));
        return pixelList;
      }
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "get_pixel";
    }
  }
  
  /**
   * The Class set_pixel_Command.
   */
  class set_pixel_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{"x_coordinate", "y_coordinate", "color"};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{"number", "number", "string"};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) throws IncorrectDataTypeException {
      
      // The colour must be a list, and any other value raises IncorrectDataTypeException before
      // the coordinates are read.
      if (!(parameters.get("color") instanceof ZPEList)) {
        throw new IncorrectDataTypeException("list", "set_pixel", "1");
      }
      
      int x = HelperFunctions.stringToInteger(parameters.get("x_coordinate").toString());
      int y = HelperFunctions.stringToInteger(parameters.get("y_coordinate").toString());
      
      // Coordinates must lie within 0 to width minus 1 and 0 to height minus 1. On a 100 by 100
      // image, x = 100 is rejected.
      if (x >= image.getWidth() || x < 0 || y >= image.getHeight() || y < 0) {
        throw new IndexOutOfBoundsException();
      }
      
      ZPEList list = (ZPEList) parameters.get("color");
      
      // The first three list elements are red, green and blue. The Color constructor rejects
      // values outside 0 to 255 with IllegalArgumentException.
      int r = HelperFunctions.stringToInteger(list.get(0).toString());
      int g = HelperFunctions.stringToInteger(list.get(1).toString());
      int b = HelperFunctions.stringToInteger(list.get(2).toString());
      
      // Without a fourth component the colour is fully opaque, with alpha 255.
      Color c = new Color(r, g, b);
      
      // Only a list of exactly four elements supplies alpha. A list of five elements takes the
      // opaque branch, so [255,0,0,128,9] sets opaque red.
      if (list.size() == 4) {
        int a = HelperFunctions.stringToInteger(list.get(3).toString());
        c = new Color(r, g, b, a);
      }
      
      int rgb = c.getRGB();
      // setRGB takes the packed ARGB value from Color.getRGB and writes just this one pixel.
      image.setRGB(x, y, rgb);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "set_pixel";
    }
  }
  
  /**
   * The Class darken_Command.
   */
  class darken_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      ImageEffects.darkenImage(image);
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "darken";
    }
  }
  
  /**
   * The Class base64_encode_Command.
   */
  class base64_encode_Command implements ZPEObjectNativeMethod {
  
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      
      // The image is encoded as PNG into memory, which keeps alpha, and the Base64 text of those
      // bytes is returned.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        ImageIO.write(image, "png", os);
        return new ZPEString(Base64.getEncoder().encodeToString(os.toByteArray()));
      } catch (Exception e) {
        // An encoding failure yields false instead of a string.
        return new ZPEBoolean(false);
      }
      
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 0;
    }
    
    @Override
    public String getName() {
      return "base64_encode";
    }
  }
  
  /**
   * The Class from_screen_grab_Command.
   */
  class from_screen_grab_Command implements ZPEObjectNativeMethod {
    
    @Override
    public String[] getParameterNames() {
      return new String[]{};
    }
  
    @Override
    public String[] getParameterTypes() {
      return new String[]{};
    }
    
    @Override
    public ZPEType MainMethod(BinarySearchTree<String, ZPEType> parameters, ZPEObject parent) {
      // The capture area is the full screen size reported by the default toolkit, starting at the
      // top-left corner.
      Rectangle screenRect = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
      
      // Create screen capture, keeping the current image if capturing fails
      BufferedImage capture = image;
      try {
        // If the Robot cannot be created, the AWTException is swallowed and capture still holds
        // the previous image, so the field is left unchanged.
        capture = new Robot().createScreenCapture(screenRect);
      } catch (AWTException ignored) {
      }
      
      image = capture;
      return parent;
    }
    
    @Override
    public int getRequiredPermissionLevel() {
      return 4;
    }
    
    @Override
    public String getName() {
      return "from_screen_grab";
    }
  }
}
