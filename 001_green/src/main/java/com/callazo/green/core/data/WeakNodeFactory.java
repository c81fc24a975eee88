/*
 * Turns a stored DbNodeData record into the in-memory node object for it, choosing the class from
 * the record's numeric NODE_TYPE code. Every node it builds gets the same WeakDataSession that was
 * given at construction. While the session is in node-type-change mode, that mode overrides the
 * lookup. Codes without a specific class map to the generic WeakNode, and a code with no case at
 * all makes createNode throw rather than pick a class.
 */
package com.callazo.green.core.data;

import com.callazo.green.common.CJRuntimeException;

/**
 * This class is used by the backend to create Java nodes based on the type of DbNodeData noted.
 */
public final class WeakNodeFactory implements CoreNodeFactory
{
    /**
     * Shared by every node this factory creates. It is also queried on each createNode call, so
     * type-change mode can switch on and off between calls without rebuilding the factory.
     */
    private WeakDataSession session;

    /**
     * A null session is kept as given, and the first createNode call then fails with a
     * NullPointerException on the mode check.
     */
    public WeakNodeFactory(WeakDataSession session)
    {
        this.session = session;
    }

    /**
     * Each call builds a new object with no caching, so asking twice for the same record gives two
     * distinct nodes.
     */
    public BaseNode createNode(DbNodeData pi_node)
    {
        if (session.isInNodeTypeChangeMode()){      // while node types are being changed every node is a plain WeakNode
            return new WeakNode(session, pi_node);
        }

        // The second argument, -1, matches no case, so if that value comes back the call ends in
        // the default branch and throws.
        short nodetype = pi_node.getShort(CoreNode.NODE_TYPE, (short) -1);
        // Java rejects duplicate case labels, so a new type code must go into exactly one group.
        // Codes in the same group fall through to the same constructor.
        switch(nodetype)
        {
            // The several groups below that return WeakNode are separate only by layout, so moving
            // a code from one of them to another changes nothing.
            case 1:
                return new WeakNode(session, pi_node);

            // Codes 2 and 71 share CoreLinkNode although they are far apart; only the labels
            // matter to a switch, not their order.
            case 2:
            case 71:
                return new CoreLinkNode(session, pi_node);
            case 3:
                return new CoreReferenceNode(session, pi_node);
            case 4:
            case 7:
            case 72:
            case 73:
            case 74:
                return new WeakNode(session, pi_node);

            case 5:
                return new CoreTreeNode(session, pi_node);

            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 34:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
            case 49:
            case 61:
            case 66:
            case 67:
            case 68:
                return new WeakNode(session, pi_node);

            // Codes 20 to 25 each map to their own schedule class, and codes 50 and 51 further
            // down add two more.
            case 20:
                return new CoreScheduleWeeklyNode(session, pi_node);
            case 21:
                return new CoreScheduleDateNode(session, pi_node);
            case 22:
                return new CoreScheduleRangeNode(session, pi_node);
            case 23:
                return new CoreScheduleCalendarNode(session, pi_node);
            case 24:
                return new CoreScheduleListNode(session, pi_node);
            case 25:
                return new CoreScheduleWildcardNode(session, pi_node);

            case 26:
                return new WeakNode(session, pi_node);
            case 27:
            case 28:
            case 29:
                return new WeakNode(session, pi_node);
            case 31:
            case 32:
            case 33:
            case 36:
            case 37:
            case 38:
            case 39:
            case 41:
            case 42:
            case 70:
                return new WeakNode(session, pi_node);

            // Three non-adjacent codes, 35, 40 and 43, all produce CoreReportNode.
            case 35:
            case 40:
            case 43:
                return new CoreReportNode(session, pi_node);

            case 50:
                return new CoreScheduleContNode(session, pi_node);
            case 51:
                return new CoreScheduleDatedWeeklyNode(session, pi_node);

            case 52:
            case 54:
            case 55:
            case 56:
                return new WeakNode(session, pi_node);
            case 57:
            case 58:
            case 59:
            case 60:
            case 62:
            case 64:
            case 65:
            case 69:
                return new WeakNode(session, pi_node);
            case 63:
                return new WeakNode(session, pi_node);

            // Code 105 is the only one in the 100s with its own class; 106 to 108 and 617 become
            // WeakNode.
            case 105:
                return new CoreSiteNode(session, pi_node);
            case 106:
            case 107:
            case 108:
            case 617:
                return new WeakNode(session, pi_node);

            case 200:
                return new WeakNode(session, pi_node);
            // Code 203 and code 204 give CoreBACnetHWDevice, and so do 231 to 240 further down.
            // Codes 205, 207, 253 and 255 reach CoreBACnetEquipmentNode through two separate
            // groups, while 206 and 208 have no case.
            case 201:
            case 202:
                return new CoreBACnetNetwork(session, pi_node);
            case 203:
            case 204:
                return new CoreBACnetHWDevice(session, pi_node);
            case 205:
            case 255:
                return new CoreBACnetEquipmentNode(session, pi_node);
            case 207:
            case 253:
                return new CoreBACnetEquipmentNode(session, pi_node);
            // This group covers 209 to 230, 241 to 252, 254, 257 to 268 and 271. The nearby
            // device, equipment and WeakNode groups fill the gaps, so every code from 209 to 272
            // has a case.
            case 209:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217:
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
            case 225:
            case 226:
            case 227:
            case 228:
            case 229:
            case 230:
            case 241:
            case 242:
            case 243:
            case 244:
            case 245:
            case 246:
            case 247:
            case 248:
            case 249:
            case 250:
            case 251:
            case 252:
            case 254:
            case 257:
            case 258:
            case 259:
            case 260:
            case 261:
            case 262:
            case 263:
            case 264:
            case 265:
            case 266:
            case 267:
            case 268:
            case 271:
                return new CoreBACnetObjectNode(session, pi_node);
            case 231:
            case 232:
            case 233:
            case 234:
            case 235:
            case 236:
            case 237:
            case 238:
            case 239:
            case 240:
                return new CoreBACnetHWDevice(session, pi_node);
            case 256:
            case 269:
            case 270:
            case 272:
                return new WeakNode(session, pi_node);

            // From 300 to 347 every code has a case. Code 300 is the network; 301, 305, 310 and
            // 311 are hardware devices; 302, 303, 306 and 307 are equipment; 304, 308, 309, 312
            // and 341 to 345 are object nodes.
            case 300:
                return new CoreCMnetNetwork(session, pi_node);
            case 301:
                return new CoreCMnetHWDevice(session, pi_node);
            case 302:
            case 303:
            case 306:
            case 307:
                return new CoreCMnetEquipmentNode(session, pi_node);
            case 304:
                return new CoreCMnetObjectNode(session, pi_node);
            case 305:
                return new CoreCMnetHWDevice(session, pi_node);
            case 308:
            case 309:
            case 341:
                return new CoreCMnetObjectNode(session, pi_node);
            case 310:
            case 311:
                return new CoreCMnetHWDevice(session, pi_node);
            case 312:
                return new CoreCMnetObjectNode(session, pi_node);
            // The remaining 300s map to typed value nodes, several codes per class. For example,
            // 313, 314 and 334 give unsigned nodes, and 320 to 323 and 329 to 331 give boolean
            // nodes.
            case 313:
            case 314:
            case 334:
                return new CoreUnsignedNode(session, pi_node);
            case 315:
            case 332:
            case 333:
            case 335:
            case 337:
            case 338:
            case 339:
                return new CoreStringNode(session, pi_node);
            case 316:
            case 317:
                return new CoreOctetStringNode(session, pi_node);
            case 318:
            case 319:
            case 340:
                return new CoreRealNode(session, pi_node);
            case 320:
            case 321:
            case 322:
            case 323:
            case 329:
            case 330:
            case 331:
                return new CoreBooleanNode(session, pi_node);
            case 324:
                return new CoreBitStringNode(session, pi_node);
            case 325:
            case 328:
                return new CoreTimeNode(session, pi_node);
            case 326:
                return new CoreDateNode(session, pi_node);
            case 327:
            case 336:
                return new CoreIntegerNode(session, pi_node);
            case 342:
                return new CoreCMnetObjectNode(session, pi_node);
            case 343:
                return new CoreCMnetObjectNode(session, pi_node);
            case 344:
                return new CoreCMnetObjectNode(session, pi_node);
            case 345:
                return new CoreCMnetObjectNode(session, pi_node);
            case 346:
            case 347:
            case 409:
                return new CoreEnumeratedNode(session, pi_node);

            // Codes 400 to 416 reuse value classes from the 300s and add CoreDoubleNode,
            // CoreObjIdNode and three cached variants. Code 409 is handled above with 346 and 347.
            case 400:
                return new WeakNode(session, pi_node);
            case 401:
                return new CoreBooleanNode(session, pi_node);
            case 402:
                return new CoreUnsignedNode(session, pi_node);
            case 403:
                return new CoreIntegerNode(session, pi_node);
            case 404:
                return new CoreRealNode(session, pi_node);
            case 405:
                return new CoreDoubleNode(session, pi_node);
            case 406:
                return new CoreOctetStringNode(session, pi_node);
            case 407:
                return new CoreStringNode(session, pi_node);
            case 408:
                return new CoreBitStringNode(session, pi_node);
            case 410:
                return new CoreDateNode(session, pi_node);
            case 411:
                return new CoreTimeNode(session, pi_node);
            case 412:
                return new CoreObjIdNode(session, pi_node);
            case 413:
                return new WeakNode(session, pi_node);
            case 414:
                return new CoreCachedEnumNode(session, pi_node);
            case 415:
                return new CoreCachedRealNode(session, pi_node);
            case 416:
                return new CoreCachedUnsignedNode(session, pi_node);

            // Of 500 to 507, only 507 has a dedicated class.
            case 500:
            case 501:
            case 502:
            case 503:
            case 504:
            case 505:
            case 506:
                return new WeakNode(session, pi_node);
            case 507:
                return new CoreDbChoiceNode(session, pi_node);

            // Codes 609, 610 and 616 in this band reuse CoreBACnetObjectNode; 613 and 614 have no
            // case.
            case 600:
                return new CoreCcnNetwork(session, pi_node);
            case 601:
            case 602:
            case 606:
            case 607:
                return new CoreCcnHWDevice(session, pi_node);
            case 603:
            case 605:
                return new CoreCcnEquipmentNode(session, pi_node);
            case 604:
            case 608:
            case 611:
            case 612:
            case 615:
            case 619:
                return new WeakNode(session, pi_node);
            case 609:
            case 610:
            case 616:
                return new CoreBACnetObjectNode(session, pi_node);
            case 618:
                return new WeakNode(session, pi_node);
            case 620:
                return new WeakNode(session, pi_node);

            // Reached by any unlisted code, such as -1, 30, 53 or 206, and the message carries
            // that code. createNode declares nothing, so this exception is unchecked.
            default:
                throw new CJRuntimeException("CoreNodeFactory: no case for node type " + nodetype);
        }
    }

}
