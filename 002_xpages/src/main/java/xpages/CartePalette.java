package xpages;

/**
 * Carte des couleurs d'une palette GIF (type du champ carteCouleurs de GIFAnim).
 */
class CartePalette {
}
