/*
 * An empty REST controller that holds the art/upload path but has no endpoints.
 */
package dravedor.web.controller;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("art/upload")
public class FileUploadController {
}
