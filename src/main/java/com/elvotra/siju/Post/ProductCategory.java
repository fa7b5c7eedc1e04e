/*
 * Serves a fixed two-level catalogue of listing categories and their subcategories, both held as
 * JSON text inside the class and parsed on demand. Each public static method parses its text with
 * org.json, turns the "result" array back into text with toString and gives it to Gson, then
 * returns the whole list, filters it or searches it. The subcategory table in categoryJson is read
 * by findSubcategory and getSubcategories, while loadCategories and findCategory each hold their
 * own inline copy of the 22-entry top-level list. Nothing is cached between calls, so no call has
 * to come before another, and every call repeats the full parse.
 */
package com.elvotra.siju.Post;

import com.elvotra.siju.BooleanDeserializer;
import com.elvotra.siju.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProductCategory {

	// Subcategories: title, id within the parent category, parent category id and drawable resource id
	private static String categoryJson = "{\n"
			+ "\tresult: [{\n" + "\t\t\"title\": \"Laptop y tabletas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231640\t}, {\n" + "\t\t\"title\": \"PC de escritorio\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231637\t}, {\n" + "\t\t\"title\": \"Discos duros externos/ Internos/SSD\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231638\t}, {\n" + "\t\t\"title\": \"Memorias USB\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231645\t}, {\n" + "\t\t\"title\": \"Impresoras\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231639\t}, {\n" + "\t\t\"title\": \"Partes, piezas / accesorios/ cables\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231643\t}, {\n" + "\t\t\"title\": \"Monitores\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231642\t}, {\n" + "\t\t\"title\": \"Libros electrónicos\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231641\t}, {\n" + "\t\t\"title\": \"Alarmas y vigilancia\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231636\t}, {\n" + "\t\t\"title\": \"Software\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231644\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 1,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Celulares\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231728\t}, {\n" + "\t\t\"title\": \"Cables y transformadores\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231733\t}, {\n" + "\t\t\"title\": \"Carcasas y protectores\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231730\t}, {\n" + "\t\t\"title\": \"Smartwatches\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231731\t}, {\n" + "\t\t\"title\": \"Accesorios móviles\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231727\t}, {\n" + "\t\t\"title\": \"Telefonía doméstica\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231732\t}, {\n" + "\t\t\"title\": \"Auriculares y manos libres\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231729\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 2,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Televisores\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231763\t}, {\n" + "\t\t\"title\": \"Soportes y muebles para TV\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231767\t}, {\n" + "\t\t\"title\": \"Accesorios de TV\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231764\t}, {\n" + "\t\t\"title\": \"Reproductores\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231766\t}, {\n" + "\t\t\"title\": \"Proyectores\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231765\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 3,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Cámaras de fotos\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 4,\n"
			+ "\t\t\"icon\":2131231608\t}, {\n" + "\t\t\"title\": \"Cámaras de video\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 4,\n"
			+ "\t\t\"icon\":2131231611\t}, {\n" + "\t\t\"title\": \"Accesorios\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 4,\n"
			+ "\t\t\"icon\":2131231610\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 4,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Altavoces\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231757\t}, {\n" + "\t\t\"title\": \"Amplificadores y receptores\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231758\t}, {\n" + "\t\t\"title\": \"Ipods/MP3\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231761\t}, {\n" + "\t\t\"title\": \"Radios y grabadoras\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231759\t}, {\n" + "\t\t\"title\": \"Zona para DJ\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231762\t}, {\n" + "\t\t\"title\": \"Instrumentos musicales\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231760\t}, {\n" + "\t\t\"title\": \"Accesorios\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231756\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 5,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Autos \",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231769\t}, {\n" + "\t\t\"title\": \"Motos \",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231771\t}, {\n" + "\t\t\"title\": \"Bicicletas\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231770\t}, {\n" + "\t\t\"title\": \"Piezas/accesorios\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231772\t}, {\n" + "\t\t\"title\": \"Alquiler\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231769\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 6,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Refrigeradores\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231603\t}, {\n" + "\t\t\"title\": \"Lavavajillas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231600\t}, {\n" + "\t\t\"title\": \"Lavadoras\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231598\t}, {\n" + "\t\t\"title\": \"Lavadoras-secadoras\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231599\t}, {\n" + "\t\t\"title\": \"Secadoras\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231604\t}, {\n" + "\t\t\"title\": \"Congeladores\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231596\t}, {\n" + "\t\t\"title\": \"Vinotecas\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231606\t}, {\n" + "\t\t\"title\": \"Microondas\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231601\t}, {\n" + "\t\t\"title\": \"Cocinas\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231594\t}, {\n" + "\t\t\"title\": \"Cocinas empotradas\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231595\t}, {\n" + "\t\t\"title\": \"Campanas\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231593\t}, {\n" + "\t\t\"title\": \"Batidoras/licuadoras/vasos\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231591\t}, {\n" + "\t\t\"title\": \"Tostadoras\",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231605\t}, {\n" + "\t\t\"title\": \"Accesorios\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231589\t}, {\n" + "\t\t\"title\": \"Cafeteras\",\n"
			+ "\t\t\"id\": 15,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231592\t}, {\n" + "\t\t\"title\": \"Exprimidores\",\n"
			+ "\t\t\"id\": 16,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231597\t}, {\n" + "\t\t\"title\": \"Planchas\",\n"
			+ "\t\t\"id\": 17,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231602\t}, {\n" + "\t\t\"title\": \"Aspiradoras\",\n"
			+ "\t\t\"id\": 18,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231590\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 19,\n" + "\t\t\"idCategoria\": 7,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Ventiladores\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231587\t}, {\n" + "\t\t\"title\": \"Aires acondicionados de pared\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231586\t}, {\n" + "\t\t\"title\": \"Aires acondicionados portátiles\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231584\t}, {\n" + "\t\t\"title\": \"Aires acondicionados split\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231585\t}, {\n" + "\t\t\"title\": \"Accesorios\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231583\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 8,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Playstation\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231777\t}, {\n" + "\t\t\"title\": \"Nintendo\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231776\t}, {\n" + "\t\t\"title\": \"Xbox\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231778\t}, {\n" + "\t\t\"title\": \"Mandos y controles\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231775\t}, {\n" + "\t\t\"title\": \"Juegos\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231774\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 9,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Abrigos y chaquetas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231688\t}, {\n" + "\t\t\"title\": \"Blusas y tops\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231690\t}, {\n" + "\t\t\"title\": \"Vestidos y monos\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231698\t}, {\n" + "\t\t\"title\": \"Faldas\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231693\t}, {\n" + "\t\t\"title\": \"Pantalones y jeans\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231695\t}, {\n" + "\t\t\"title\": \"Bermudas y shorts\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231689\t}, {\n" + "\t\t\"title\": \"Ropa interior\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231697\t}, {\n" + "\t\t\"title\": \"Ropa deportiva\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231785\t}, {\n" + "\t\t\"title\": \"Playa\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231699\t}, {\n" + "\t\t\"title\": \"Calzado\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231691\t}, {\n" + "\t\t\"title\": \"Complementos y accesorios\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231692\t}, {\n" + "\t\t\"title\": \"Relojes\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231696\t}, {\n" + "\t\t\"title\": \"Bisutería y joyería\",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231694\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 10,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Abrigos y chaquetas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231677\t}, {\n" + "\t\t\"title\": \"Camisas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231680\t}, {\n" + "\t\t\"title\": \"Pantalones y jeans\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231682\t}, {\n" + "\t\t\"title\": \"Bermudas y shorts\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231678\t}, {\n" + "\t\t\"title\": \"Ropa interior\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231686\t}, {\n" + "\t\t\"title\": \"Ropa deportiva\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231685\t}, {\n" + "\t\t\"title\": \"Playa\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231683\t}, {\n" + "\t\t\"title\": \"Calzado\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231679\t}, {\n" + "\t\t\"title\": \"Complementos y accesorios\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231681\t}, {\n" + "\t\t\"title\": \"Relojes\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231684\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 11,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Abrigos y chaquetas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231701\t}, {\n" + "\t\t\"title\": \"Pulóveres de punto y sudaderas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231709\t}, {\n" + "\t\t\"title\": \"Blusas y camisas\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231702\t}, {\n" + "\t\t\"title\": \"Camisetas y conjuntos\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231704\t}, {\n" + "\t\t\"title\": \"Vestidos y monos\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231713\t}, {\n" + "\t\t\"title\": \"Pantalones\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231708\t}, {\n" + "\t\t\"title\": \"Faldas y shorts\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231706\t}, {\n" + "\t\t\"title\": \"Juguetes \",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231707\t}, {\n" + "\t\t\"title\": \"Ropa interior\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231711\t}, {\n" + "\t\t\"title\": \"Ropa deportiva\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231710\t}, {\n" + "\t\t\"title\": \"Uniformes\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231712\t}, {\n" + "\t\t\"title\": \"Calzado\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231703\t}, {\n" + "\t\t\"title\": \"Accesorios y complementos\",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231705\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 12,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Abrigos y chaquetas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231715\t}, {\n" + "\t\t\"title\": \"Pulóveres de punto y sudaderas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231723\t}, {\n" + "\t\t\"title\": \"Camisas\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231718\t}, {\n" + "\t\t\"title\": \"Pantalones\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231721\t}, {\n" + "\t\t\"title\": \"Bermudas y shorts\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231716\t}, {\n" + "\t\t\"title\": \"Juguetes \",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231720\t}, {\n" + "\t\t\"title\": \"Ropa interior\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231724\t}, {\n" + "\t\t\"title\": \"Ropa deportiva\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231785\t}, {\n" + "\t\t\"title\": \"Uniformes\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231725\t}, {\n" + "\t\t\"title\": \"Playa\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231722\t}, {\n" + "\t\t\"title\": \"Calzado\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231717\t}, {\n" + "\t\t\"title\": \"Accesorios y complementos\",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231719\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 13,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Colchones y almohadas\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231575\t}, {\n" + "\t\t\"title\": \"Ropa de cuna\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231580\t}, {\n" + "\t\t\"title\": \"Mobiliario y decoración\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231579\t}, {\n" + "\t\t\"title\": \"Seguridad\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231581\t}, {\n" + "\t\t\"title\": \"Mochilas portabebés\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231578\t}, {\n" + "\t\t\"title\": \"Sillas de paseo\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231574\t}, {\n" + "\t\t\"title\": \"Juguetes\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231577\t}, {\n" + "\t\t\"title\": \"Productos de higiene\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231576\t}, {\n" + "\t\t\"title\": \"Bañeras y cambiadores\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231573\t}, {\n" + "\t\t\"title\": \"Accesorios de baño\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231572\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 14,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Comida para perros\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231670\t}, {\n" + "\t\t\"title\": \"Snacks y golosinas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231672\t}, {\n" + "\t\t\"title\": \"Antiparasitarios\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231667\t}, {\n" + "\t\t\"title\": \"Camas y casetas\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231668\t}, {\n" + "\t\t\"title\": \"Collares, arneses y bozales\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231669\t}, {\n" + "\t\t\"title\": \"Transportines\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231675\t}, {\n" + "\t\t\"title\": \"Juguetes\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231673\t}, {\n" + "\t\t\"title\": \"Correas y cadenas\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231671\t}, {\n" + "\t\t\"title\": \"Medicamentos\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231674\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 15,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Comida para gatos\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231661\t}, {\n" + "\t\t\"title\": \"Arena para gatos\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231658\t}, {\n" + "\t\t\"title\": \"Golosinas\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231663\t}, {\n" + "\t\t\"title\": \"Antiparasitarios\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231657\t}, {\n" + "\t\t\"title\": \"Camas y casetas\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231659\t}, {\n" + "\t\t\"title\": \"Collares y arneses\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231660\t}, {\n" + "\t\t\"title\": \"Transportines\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231666\t}, {\n" + "\t\t\"title\": \"Juguetes\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231664\t}, {\n" + "\t\t\"title\": \"Correas y cadenas\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231662\t}, {\n" + "\t\t\"title\": \"Medicamentos\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231665\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 16,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Comida \",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231650\t}, {\n" + "\t\t\"title\": \"Golosinas\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231651\t}, {\n" + "\t\t\"title\": \"Antiparasitarios\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231648\t}, {\n" + "\t\t\"title\": \"Camas y casetas\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231652\t}, {\n" + "\t\t\"title\": \"Collares, arneses y bozales\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231649\t}, {\n" + "\t\t\"title\": \"Transportines\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231655\t}, {\n" + "\t\t\"title\": \"Juguetes\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231653\t}, {\n" + "\t\t\"title\": \"Correas y cadenas\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231649\t}, {\n" + "\t\t\"title\": \"Medicamentos\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231654\t}, {\n" + "\t\t\"title\": \"Otros\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 17,\n"
			+ "\t\t\"icon\":2131231734\t}, {\n" + "\t\t\"title\": \"Armarios\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231613\t}, {\n" + "\t\t\"title\": \"Estanterías y libreros\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231625\t}, {\n" + "\t\t\"title\": \"Cómodas y zapateros\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231617\t}, {\n" + "\t\t\"title\": \"Sillas y taburetes\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231629\t}, {\n" + "\t\t\"title\": \"Sofás y sillones\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231630\t}, {\n" + "\t\t\"title\": \"Percheros \",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231627\t}, {\n" + "\t\t\"title\": \"Alfombras, cortinas y otros\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231619\t}, {\n" + "\t\t\"title\": \"Lámparas y flexos\",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231624\t}, {\n" + "\t\t\"title\": \"Ventiladores de techo\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231634\t}, {\n" + "\t\t\"title\": \"Bases\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231615\t}, {\n" + "\t\t\"title\": \"Complementos\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231618\t}, {\n" + "\t\t\"title\": \"Cabeceros, camas y mesitas\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231616\t}, {\n" + "\t\t\"title\": \"Sábanas, fundas y ropa de cama\",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231628\t}, {\n" + "\t\t\"title\": \"Toallas\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231632\t}, {\n" + "\t\t\"title\": \"Accesorios de baño y ducha\",\n"
			+ "\t\t\"id\": 15,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231614\t}, {\n" + "\t\t\"title\": \"Vajillas, tazas\",\n"
			+ "\t\t\"id\": 17,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231631\t}, {\n" + "\t\t\"title\": \"Cristalería\",\n"
			+ "\t\t\"id\": 18,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231620\t}, {\n" + "\t\t\"title\": \"Ollas, sartenes y cafeteras\",\n"
			+ "\t\t\"id\": 19,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231626\t}, {\n" + "\t\t\"title\": \"Fuentes y moldes\",\n"
			+ "\t\t\"id\": 20,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231621\t}, {\n" + "\t\t\"title\": \"Utensilios de cocina\",\n"
			+ "\t\t\"id\": 21,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231633\t}, {\n" + "\t\t\"title\": \"Textiles de cocina\",\n"
			+ "\t\t\"id\": 22,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231622\t}, {\n" + "\t\t\"title\": \"Juegos completos de muebles\",\n"
			+ "\t\t\"id\": 23,\n" + "\t\t\"idCategoria\": 18,\n"
			+ "\t\t\"icon\":2131231623\t}, {\n" + "\t\t\"title\": \"Casa\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 19,\n"
			+ "\t\t\"icon\":2131231783\t}, {\n" + "\t\t\"title\": \"Apartamento\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 19,\n"
			+ "\t\t\"icon\":2131231782\t}, {\n" + "\t\t\"title\": \"Terreno\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 19,\n"
			+ "\t\t\"icon\":2131231784\t}, {\n" + "\t\t\"title\": \"Alquiler para cubanos\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 19,\n"
			+ "\t\t\"icon\":2131231780\t}, {\n" + "\t\t\"title\": \"Alquiler para extranjeros\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 19,\n"
			+ "\t\t\"icon\":2131231781\t}, {\n" + "\t\t\"title\": \"Ofertas de empleo\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 20,\n"
			+ "\t\t\"icon\":2131231607\t}, {\n" + "\t\t\"title\": \"Clases/Cursos\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231740\t}, {\n" + "\t\t\"title\": \"Gimnasio/Masajes/Entrenador\",\n"
			+ "\t\t\"id\": 2,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231747\t}, {\n" + "\t\t\"title\": \"Relojero/Joyero\",\n"
			+ "\t\t\"id\": 3,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231753\t}, {\n" + "\t\t\"title\": \"Música/Animación/Shows\",\n"
			+ "\t\t\"id\": 4,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231736\t}, {\n" + "\t\t\"title\": \"Diseño/Decoración\",\n"
			+ "\t\t\"id\": 5,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231743\t}, {\n" + "\t\t\"title\": \"Peluquería/Barbería/ Belleza\",\n"
			+ "\t\t\"id\": 6,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231737\t}, {\n" + "\t\t\"title\": \"Reparación electrónica\",\n"
			+ "\t\t\"id\": 7,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231745\t}, {\n" + "\t\t\"title\": \"Construcción y mantenimiento \",\n"
			+ "\t\t\"id\": 8,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231741\t}, {\n" + "\t\t\"title\": \"Restaurador\",\n"
			+ "\t\t\"id\": 9,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231754\t}, {\n" + "\t\t\"title\": \"Fotos/Videos\",\n"
			+ "\t\t\"id\": 10,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231746\t}, {\n" + "\t\t\"title\": \"Limpieza/Domésticos\",\n"
			+ "\t\t\"id\": 11,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231744\t}, {\n" + "\t\t\"title\": \"Películas/Series/Videos\",\n"
			+ "\t\t\"id\": 12,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231750\t}, {\n" + "\t\t\"title\": \"Informática/Programación \",\n"
			+ "\t\t\"id\": 13,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231748\t}, {\n" + "\t\t\"title\": \"Plomero\",\n"
			+ "\t\t\"id\": 14,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231752\t}, {\n" + "\t\t\"title\": \"Pintor\",\n"
			+ "\t\t\"id\": 15,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231751\t}, {\n" + "\t\t\"title\": \"Cumpleaños\",\n"
			+ "\t\t\"id\": 16,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231742\t}, {\n" + "\t\t\"title\": \"Bodas\",\n"
			+ "\t\t\"id\": 17,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231738\t}, {\n" + "\t\t\"title\": \"Mecánico\",\n"
			+ "\t\t\"id\": 18,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231749\t}, {\n" + "\t\t\"title\": \"Chapista\",\n"
			+ "\t\t\"id\": 19,\n" + "\t\t\"idCategoria\": 21,\n"
			+ "\t\t\"icon\":2131231739\t}, {\n" + "\t\t\"title\": \"Antigüedades\",\n"
			+ "\t\t\"id\": 1,\n" + "\t\t\"idCategoria\": 22,\n"
			+ "\t\t\"icon\":2131231570\t}]\n" + "}";

	private static final String[][] optionTable = { { "1", "incluye transporte",
			String.valueOf(R.drawable.ic_siju_icon_transp_on), String.valueOf(R.drawable.ic_siju_icon_transp_off) },
			{ "2", "es nuevo", String.valueOf(R.drawable.siju_icon_new_nuevo),
					String.valueOf(R.drawable.siju_icon_new_viejo) } };

	/**
	 * Mapped from the JSON key title. Top-level titles such as "Vehículos ", "Mascotas/Perros "
	 * and "Hogar " keep the trailing space written in the inline lists.
	 */
	@SerializedName(value = "title")
	public String title;
	/**
	 * Mapped from the key id. In the inline top-level lists it runs from 1 to 22 with no repeats,
	 * which is why findCategory can stop at the first match.
	 */
	@SerializedName(value = "id")
	public int    id;
	/**
	 * Mapped from the key icon, so a parsed instance holds the integer written in the list.
	 * Fallback instances from findCategory get R.drawable.ic_siju_icon_categ_otros instead.
	 */
	@SerializedName(value = "icon")
	public int    icon;
	public String description;

	/**
	 * Parameters come as id, title, icon, which is not the field order. Both id and icon are ints,
	 * so swapping them still compiles but stores each value in the wrong field. description is
	 * left null.
	 */
	public ProductCategory(int id, String title, int icon) {
		this.title = title;
		this.icon = icon;
		this.id = id;
	}

	/**
	 * Returns the entry whose categoryId equals idcategory and whose subCategoryId equals
	 * subcatId. Both must match, since subcategory ids repeat across categories. It never returns
	 * null: an unknown pair or a JSONException yields a new "Otros" SubCategory. The whole table is
	 * reparsed on every call with nothing cached, so each call hands back a fresh object.
	 */
	public static SubCategory findSubcategory(int subcatId, int idcategory) {
		// Starts as an empty ArrayList, so a JSONException thrown before the Gson step leaves
		// nothing for the loop to search.
		List<SubCategory> subCategoryList = new ArrayList<SubCategory>();
		// A new Gson with the Boolean adapter is built on every call. The adapter affects only
		// fields declared as Boolean in the target class, and each of the four static methods
		// builds the same setup on its own.
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
		Gson gson = gsonBuilder.create();
		try {
			// org.json throws JSONException here if the text is malformed. Control then goes to
			// the catch and on to the "Otros" fallback rather than back to the caller.
			org.json.JSONObject jObj = new org.json.JSONObject(categoryJson);
			// getJSONArray also throws JSONException when result is absent or is not an array.
			org.json.JSONArray array = jObj.getJSONArray("result");
			// If length() is not above zero, the list keeps its empty initial value and the loop below
			// finds nothing, which leads to the fallback.
			if (array.length() > 0) {
				// The array is turned back into text with toString and handed to Gson, which maps
				// each object onto SubCategory. Gson reports its own failures as unchecked
				// exceptions that are not JSONException, so such an error escapes this method
				// instead of reaching the fallback. Arrays.asList wraps the array in a fixed-size
				// list, which is enough here because the list is only read.
				subCategoryList = Arrays.asList(gson.fromJson(array.toString(),
						SubCategory[].class));
			}
			// Linear scan in table order that returns the first row matching both ids. Example:
			// for subcatId 5 and idcategory 99, if no parsed row has categoryId 99, the loop
			// compares every row, returns nothing and falls through to the fallback.
			for (int i = 0; i < subCategoryList.size(); i++) {
				if (subCategoryList.get(i).categoryId == idcategory
						&& subCategoryList.get(i).subCategoryId == subcatId) {
					return subCategoryList.get(i);
				}
			}
		} catch (JSONException e) {
			// The stack trace is printed and the exception goes no further, so execution continues
			// to the fallback return below.
			e.printStackTrace();
		}
		// The value of subcatId is passed through unchanged, together with -1, the title "Otros"
		// and R.drawable.ic_siju_icon_categ_otros. Table rows titled "Otros" also exist, so the
		// title alone does not show that the fallback was taken.
		return new SubCategory(subcatId, -1, "Otros",
				R.drawable.ic_siju_icon_categ_otros);
	}

	/**
	 * Returns the 22 top-level categories in table order, ids 1 to 22. The result is an empty
	 * list, never null, when length() is not above zero or JSONException is thrown.
	 */
	public static List<ProductCategory> loadCategories() {
		// Returned as it is when parsing fails. The failure result is therefore an empty, growable
		// ArrayList, while the success result is the fixed-size list from Arrays.asList. Calling
		// add or remove on the returned list throws UnsupportedOperationException in the success
		// case.
		List<ProductCategory> list = new ArrayList<ProductCategory>();
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
		Gson gson = gsonBuilder.create();
		try {
			// The 22 categories are written inline in the same lenient format as categoryJson,
			// with the result key unquoted. findCategory holds its own separate copy of this text,
			// so an edit here does not reach findCategory. The idCategoria values in categoryJson
			// use the same 1 to 22 range as the ids here.
			org.json.JSONObject jObj = new org.json.JSONObject(
					"{ result : [\n"
							+ "\t{\n"
							+ "\t\t\"title\": \"Informática\",\n"
							+ "\t\t\"id\": 1, \n" + "\t\t\"icon\":2131231635\t}, {\n"
							+ "\t\t\"title\": \"Móviles\",\n"
							+ "\t\t\"id\": 2,\n"
							+ "\t\t\"icon\":2131231726\t}, {\n"
							+ "\t\t\"title\": \"TV\",\n"
							+ "\t\t\"id\": 3,\n"
							+ "\t\t\"icon\":2131231763\t}, {\n"
							+ "\t\t\"title\": \"Foto-Video\",\n"
							+ "\t\t\"id\": 4,\n"
							+ "\t\t\"icon\":2131231609\t}, {\n"
							+ "\t\t\"title\": \"Sonido\",\n"
							+ "\t\t\"id\": 5,\n"
							+ "\t\t\"icon\":2131231755\t}, {\n"
							+ "\t\t\"title\": \"Vehículos \",\n"
							+ "\t\t\"id\": 6,\n"
							+ "\t\t\"icon\":2131231768\t}, {\n"
							+ "\t\t\"title\": \"Electrodomésticos\",\n"
							+ "\t\t\"id\": 7,\n"
							+ "\t\t\"icon\":2131231588\t}, {\n"
							+ "\t\t\"title\": \"Climatización\",\n"
							+ "\t\t\"id\": 8,\n"
							+ "\t\t\"icon\":2131231582\t}, {\n"
							+ "\t\t\"title\": \"Videojuegos\",\n"
							+ "\t\t\"id\": 9,\n"
							+ "\t\t\"icon\":2131231773\t}, {\n"
							+ "\t\t\"title\": \"Moda/Mujer\",\n"
							+ "\t\t\"id\": 10,\n"
							+ "\t\t\"icon\":2131231687\t}, {\n"
							+ "\t\t\"title\": \"Moda/Hombre\",\n"
							+ "\t\t\"id\": 11,\n"
							+ "\t\t\"icon\":2131231676\t}, {\n"
							+ "\t\t\"title\": \"Moda/Niña\",\n"
							+ "\t\t\"id\": 12,\n"
							+ "\t\t\"icon\":2131231700\t}, {\n"
							+ "\t\t\"title\": \"Moda/Niño\",\n"
							+ "\t\t\"id\": 13,\n"
							+ "\t\t\"icon\":2131231714\t}, {\n"
							+ "\t\t\"title\": \"Bebé\",\n"
							+ "\t\t\"id\": 14,\n"
							+ "\t\t\"icon\":2131231571\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Perros \",\n"
							+ "\t\t\"id\": 15,\n"
							+ "\t\t\"icon\":2131231656\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Gatos\",\n"
							+ "\t\t\"id\": 16,\n"
							+ "\t\t\"icon\":2131231646\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Otras\",\n"
							+ "\t\t\"id\": 17,\n"
							+ "\t\t\"icon\":2131231647\t}, {\n"
							+ "\t\t\"title\": \"Hogar \",\n"
							+ "\t\t\"id\": 18,\n"
							+ "\t\t\"icon\":2131231612\t}, {\n"
							+ "\t\t\"title\": \"Vivienda\",\n"
							+ "\t\t\"id\": 19,\n"
							+ "\t\t\"icon\":2131231779\t}, {\n"
							+ "\t\t\"title\": \"Empleos\",\n"
							+ "\t\t\"id\": 20,\n"
							+ "\t\t\"icon\":2131231607\t}, {\n"
							+ "\t\t\"title\": \"Servicios\",\n"
							+ "\t\t\"id\": 21,\n"
							+ "\t\t\"icon\":2131231735\t}, {\n"
							+ "\t\t\"title\": \"Antigüedades\",\n"
							+ "\t\t\"id\": 22,\n"
							+ "\t\t\"icon\":2131231570\t}" + "]\n" + "}");
			// Throws JSONException if result is missing or is not an array, which leaves list as
			// the empty ArrayList.
			org.json.JSONArray array = jObj.getJSONArray("result");
			if (array.length() > 0) {
				// Gson fills title, id and icon through the @SerializedName annotations and leaves
				// description null. Entries keep the order of the text, so index 0 holds id 1 and
				// index 21 holds id 22. A Gson failure here is unchecked and is not caught by the
				// JSONException handler.
				list = Arrays.asList(gson.fromJson(array.toString(),
						ProductCategory[].class));
			}
		} catch (JSONException e) {
			// Only JSONException arrives here. After the trace is printed, the method still
			// returns normally with whatever list holds.
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Returns, in table order, the rows of categoryJson whose categoryId equals idcategory, as a
	 * new growable ArrayList. An idcategory that no parsed row carries, such as 0, gives an empty
	 * list rather than null. Like findSubcategory, it reparses the whole table on each call, so
	 * the returned objects are fresh and changes to them do not carry over to later calls.
	 */
	public static List<SubCategory> getSubcategories(int idcategory) {
		// Stays empty if JSONException is thrown before the Gson step, and that empty list is what
		// the trailing return hands back.
		List<SubCategory> subCategoryList = new ArrayList<SubCategory>();
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
		Gson gson = gsonBuilder.create();
		try {
			org.json.JSONObject jObj = new org.json.JSONObject(categoryJson);
			org.json.JSONArray array = jObj.getJSONArray("result");
			if (array.length() > 0) {
				// Gson maps the re-serialized array onto SubCategory. Arrays.asList gives a
				// fixed-size list, which is only read in the loop below.
				subCategoryList = Arrays.asList(gson.fromJson(array.toString(),
						SubCategory[].class));
			}
			// A separate ArrayList collects the matches, so the result is growable and holds only
			// this category's rows.
			List<SubCategory> catList = new ArrayList<SubCategory>();
			for (int i = 0; i < subCategoryList.size(); i++) {
				// Only the parent id is compared and subcategory ids are not checked. Rows
				// therefore appear in the order written in categoryJson, with any gaps in their id
				// sequence left as they are.
				if (subCategoryList.get(i).categoryId == idcategory) {
					catList.add(subCategoryList.get(i));
				}
			}
			// Returned even when empty, since by this point parsing has succeeded.
			return catList;
		} catch (JSONException e) {
			// After the trace is printed, control falls to the return below instead of leaving the
			// method with the exception.
			e.printStackTrace();
		}
		// Reached only after JSONException is caught. It returns subCategoryList as it stands, which is
		// still the empty ArrayList when the failure came before the Gson step.
		return subCategoryList;
	}

	/**
	 * Returns the category with the given id, or a new "Otros" category carrying that id when none
	 * matches or JSONException is thrown; it never returns null. The inline list is reparsed on every call,
	 * so each call returns a new object.
	 */
	public static ProductCategory findCategory(int idCategory) {
		// Left empty when parsing fails, so the loop below runs zero times and the fallback is
		// returned.
		List<ProductCategory> list = new ArrayList<ProductCategory>();
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
		Gson gson = gsonBuilder.create();
		try {
			// Holds the same 22-entry text as loadCategories, written as a separate literal.
			// Editing one does not change the other, so ids and titles must be kept matching by
			// hand for findCategory to agree with loadCategories.
			org.json.JSONObject jObj = new org.json.JSONObject(
					"{ result : [\n"
							+ "\t{\n"
							+ "\t\t\"title\": \"Informática\",\n"
							+ "\t\t\"id\": 1, \n" + "\t\t\"icon\":2131231635\t}, {\n"
							+ "\t\t\"title\": \"Móviles\",\n"
							+ "\t\t\"id\": 2,\n"
							+ "\t\t\"icon\":2131231726\t}, {\n"
							+ "\t\t\"title\": \"TV\",\n"
							+ "\t\t\"id\": 3,\n"
							+ "\t\t\"icon\":2131231763\t}, {\n"
							+ "\t\t\"title\": \"Foto-Video\",\n"
							+ "\t\t\"id\": 4,\n"
							+ "\t\t\"icon\":2131231609\t}, {\n"
							+ "\t\t\"title\": \"Sonido\",\n"
							+ "\t\t\"id\": 5,\n"
							+ "\t\t\"icon\":2131231755\t}, {\n"
							+ "\t\t\"title\": \"Vehículos \",\n"
							+ "\t\t\"id\": 6,\n"
							+ "\t\t\"icon\":2131231768\t}, {\n"
							+ "\t\t\"title\": \"Electrodomésticos\",\n"
							+ "\t\t\"id\": 7,\n"
							+ "\t\t\"icon\":2131231588\t}, {\n"
							+ "\t\t\"title\": \"Climatización\",\n"
							+ "\t\t\"id\": 8,\n"
							+ "\t\t\"icon\":2131231582\t}, {\n"
							+ "\t\t\"title\": \"Videojuegos\",\n"
							+ "\t\t\"id\": 9,\n"
							+ "\t\t\"icon\":2131231773\t}, {\n"
							+ "\t\t\"title\": \"Moda/Mujer\",\n"
							+ "\t\t\"id\": 10,\n"
							+ "\t\t\"icon\":2131231687\t}, {\n"
							+ "\t\t\"title\": \"Moda/Hombre\",\n"
							+ "\t\t\"id\": 11,\n"
							+ "\t\t\"icon\":2131231676\t}, {\n"
							+ "\t\t\"title\": \"Moda/Niña\",\n"
							+ "\t\t\"id\": 12,\n"
							+ "\t\t\"icon\":2131231700\t}, {\n"
							+ "\t\t\"title\": \"Moda/Niño\",\n"
							+ "\t\t\"id\": 13,\n"
							+ "\t\t\"icon\":2131231714\t}, {\n"
							+ "\t\t\"title\": \"Bebé\",\n"
							+ "\t\t\"id\": 14,\n"
							+ "\t\t\"icon\":2131231571\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Perros \",\n"
							+ "\t\t\"id\": 15,\n"
							+ "\t\t\"icon\":2131231656\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Gatos\",\n"
							+ "\t\t\"id\": 16,\n"
							+ "\t\t\"icon\":2131231646\t}, {\n"
							+ "\t\t\"title\": \"Mascotas/Otras\",\n"
							+ "\t\t\"id\": 17,\n"
							+ "\t\t\"icon\":2131231647\t}, {\n"
							+ "\t\t\"title\": \"Hogar \",\n"
							+ "\t\t\"id\": 18,\n"
							+ "\t\t\"icon\":2131231612\t}, {\n"
							+ "\t\t\"title\": \"Vivienda\",\n"
							+ "\t\t\"id\": 19,\n"
							+ "\t\t\"icon\":2131231779\t}, {\n"
							+ "\t\t\"title\": \"Empleos\",\n"
							+ "\t\t\"id\": 20,\n"
							+ "\t\t\"icon\":2131231607\t}, {\n"
							+ "\t\t\"title\": \"Servicios\",\n"
							+ "\t\t\"id\": 21,\n"
							+ "\t\t\"icon\":2131231735\t}, {\n"
							+ "\t\t\"title\": \"Antigüedades\",\n"
							+ "\t\t\"id\": 22,\n"
							+ "\t\t\"icon\":2131231570\t}" + "]\n" + "}");
			// Throws JSONException when result is missing or is not an array, which skips the
			// search and leads to the fallback.
			org.json.JSONArray array = jObj.getJSONArray("result");
			if (array.length() > 0) {
				// Gson maps title, id and icon through @SerializedName. A Gson failure is
				// unchecked and passes the catch below.
				list = Arrays.asList(gson.fromJson(array.toString(),
						ProductCategory[].class));
			}
			// Linear scan that returns the first category with a matching id. Each id from 1 to 22
			// appears once, so the first match is the only match. Example: findCategory(7)
			// compares ids 1 through 7 and returns the parsed entry titled "Electrodomésticos".
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).id == idCategory) {
					return list.get(i);
				}
			}
		} catch (JSONException e) {
			// After the trace is printed, control reaches the fallback return below.
			e.printStackTrace();
		}
		// Example: findCategory(23) matches none of ids 1 to 22 and gives a ProductCategory with
		// id 23, title "Otros", icon R.drawable.ic_siju_icon_categ_otros and description null.
		// findCategory(0) behaves the same way with id 0.
		return new ProductCategory(idCategory, "Otros",
				R.drawable.ic_siju_icon_categ_otros);
	}

	/**
	 * The output is a fixed prefix followed by title, id and description. Example: id 3, title
	 * "TV" and description null give SubCategory{name='TV'idCategory='3', description='null'}.
	 */
	@Override
	public String toString() {
		// Joins the literals "X0001" and "1110111", an opening brace, then name='title',
		// idCategory='id', description='description' and a closing brace. The title part is
		// followed directly by idCategory with no separator. Example: id 7, title "Monitores" and
		// description null give X00011110111{name='Monitores'idCategory='7', description='null'}.
		// A null title likewise prints as null.
		return "X0001" + "1110111" + "{" + "name='" + title + "'"
				+ "idCategory='" + id + "', " + "description='" + description
				+ '\'' + '}';
	}
}
